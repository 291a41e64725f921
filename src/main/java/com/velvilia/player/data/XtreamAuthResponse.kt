/*
 * Gson model of a login response, split into user info and server info.
 */
package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

data class XtreamAuthResponse(
    @SerializedName("user_info") val userInfo: XtreamUserInfo,
    @SerializedName("server_info") val serverInfo: XtreamServerInfo,
)
