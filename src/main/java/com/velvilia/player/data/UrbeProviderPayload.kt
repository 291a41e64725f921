/*
 * Gson fills this from a JSON payload with snake_case keys into provider account fields. session()
 * converts it into a ProviderSession whose credentials group the server URL, username and
 * password.
 */
package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

data class UrbeProviderPayload(
    @SerializedName("server_url") val serverUrl: String,
    val username: String,
    val password: String,
    val status: String,
    @SerializedName("expiration_date") val expirationDate: String,
    @SerializedName("max_connections") val maxConnections: String,
    @SerializedName("server_timezone") val serverTimezone: String,
) {
    /**
     * Copies each field as it is, without the URL normalization that XtreamClient.authenticate
     * applies.
     */
    fun session(): ProviderSession {
        return ProviderSession(
            credentials = ProviderCredentials(
                serverUrl = serverUrl,
                username = username,
                password = password,
            ),
            status = status,
            expirationDate = expirationDate,
            maxConnections = maxConnections,
            serverTimezone = serverTimezone,
        )
    }
}
