package com.velvilia.player.data

/**
 * What the panel answers to a sign-in or a session refresh.
 */
data class UrbeSessionResponse(
    val token: String,
    val account: UrbeAccount,
    val provider: UrbeProviderPayload,
)
