/*
 * Gson maps an Xtream user-info JSON object onto this class. Most values stay nullable strings as
 * the JSON sends them, including counts and dates. Only auth is a non-null Int, and
 * allowedOutputFormats is a non-null list.
 */
package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

data class XtreamUserInfo(
    @SerializedName("username") val username: String?,
    @SerializedName("password") val password: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("auth") val auth: Int,
    @SerializedName("status") val status: String?,
    @SerializedName("exp_date") val expirationDate: String?,
    @SerializedName("is_trial") val isTrial: String?,
    @SerializedName("active_cons") val activeConnections: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("max_connections") val maxConnections: String?,
    @SerializedName("allowed_output_formats") val allowedOutputFormats: List<String>
)
