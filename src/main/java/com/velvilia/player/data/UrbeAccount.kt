/*
 * The panel's account record as sent in JSON; the snake_case keys reach these fields through the
 * SerializedName annotations.
 */
package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

data class UrbeAccount(
    val username: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("days_remaining") val daysRemaining: Int,
    @SerializedName("expires_at") val expiresAt: String,
    @SerializedName("plan_name") val planName: String,
    val status: String,
    @SerializedName("max_devices") val maxDevices: Int,
)
