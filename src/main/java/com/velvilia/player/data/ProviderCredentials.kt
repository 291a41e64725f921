/*
 * The server address and account used to sign in to the provider.
 */
package com.velvilia.player.data

data class ProviderCredentials(
    val serverUrl: String,
    val username: String,
    val password: String,
)
