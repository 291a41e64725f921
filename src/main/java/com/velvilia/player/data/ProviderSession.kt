package com.velvilia.player.data

/**
 * Account fields are kept as the provider sends them, unparsed.
 */
data class ProviderSession(
    val credentials: ProviderCredentials,
    val status: String,
    val expirationDate: String?,
    val maxConnections: String?,
    val serverTimezone: String?,
)
