/*
 * Gson maps an Xtream server-info JSON object onto these nullable fields; only the current-time
 * stamp is a non-null Long.
 */
package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

data class XtreamServerInfo(
    @SerializedName("url") val url: String?,
    @SerializedName("port") val port: String?,
    @SerializedName("https_port") val httpsPort: String?,
    @SerializedName("server_protocol") val protocol: String?,
    @SerializedName("timezone") val timezone: String?,
    @SerializedName("timestamp_now") val timestampNow: Long,
    @SerializedName("time_now") val timeNow: String?
)
