/*
 * Sends JSON requests to the panel over one OkHttp client and maps each answer onto a Gson type.
 * Every public method builds its address with url, then a GET or POST with request, which adds a
 * bearer header when given a token, and runs it through call on the IO dispatcher. Only login goes
 * without a token; the token it returns is what session, the two catalog calls and the favorite,
 * report and history posts need. Those last three discard the reply body and only surface
 * failures.
 */
package com.velvilia.player.data

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.velvilia.player.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client of the VelviLia panel: account sign-in and session, curated catalogs, favorites, reports
 * and VOD history. Every failure is an exception whose message can be shown to the user.
 */
class UrbeAccountClient(private val baseUrl: String = panelBaseUrl()) {
    /**
     * A connection attempt gives up after 15 s, and a read that stalls fails after 45 s.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()

    // The device id lets the panel count this device against the account's device limit.
    @SuppressLint("HardwareIds")
    suspend fun login(context: Context, username: String, password: String): UrbeSessionResponse {
        val body = JsonObject().apply {
            addProperty("username", username.trim())
            addProperty("password", password)
            // ANDROID_ID may come back null; orEmpty then sends an empty device id rather than a
            // null field.
            addProperty("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty())
            // Trimmed so that a blank manufacturer or model leaves no stray space.
            addProperty("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        }
        // Sent with no token: the reply carries a fresh token, the account and the provider
        // payload.
        return call(post(url("api/app/login"), null, body), UrbeSessionResponse::class.java)
    }

    suspend fun session(token: String): UrbeSessionResponse =
        call(get(url("api/app/session"), token), UrbeSessionResponse::class.java)

    suspend fun liveCatalog(token: String): CuratedLiveExport =
        call(get(url("api/app/catalog/live"), token), CuratedLiveExport::class.java)

    suspend fun vodCatalog(token: String, kind: CatalogKind): CuratedVodExport {
        // The kind travels as the enum constant's name in the kind query parameter.
        val url = url("api/app/catalog/vod").newBuilder().addQueryParameter("kind", kind.name).build()
        return call(get(url, token), CuratedVodExport::class.java)
    }

    suspend fun favorite(token: String, itemId: String, enabled: Boolean) {
        val body = JsonObject().apply {
            addProperty("item_id", itemId)
            addProperty("enabled", enabled)
        }
        // The reply is parsed only so that a failing status throws; its content is dropped.
        call(post(url("api/app/favorites"), token, body), JsonObject::class.java)
    }

    suspend fun report(token: String, itemId: String, reason: String) {
        val body = JsonObject().apply {
            addProperty("item_id", itemId)
            addProperty("reason", reason)
        }
        call(post(url("api/app/reports"), token, body), JsonObject::class.java)
    }

    suspend fun saveVodHistory(token: String, itemId: String, positionMs: Long, durationMs: Long) {
        val body = JsonObject().apply {
            addProperty("item_id", itemId)
            addProperty("position_ms", positionMs)
            addProperty("duration_ms", durationMs)
        }
        call(post(url("api/app/history"), token, body), JsonObject::class.java)
    }

    /**
     * Trailing slashes are dropped from the base, so exactly one slash joins it to the path;
     * toHttpUrl throws IllegalArgumentException when the result is not a valid http or https URL.
     */
    private fun url(path: String): HttpUrl = (baseUrl.trimEnd('/') + "/" + path).toHttpUrl()

    private fun get(url: HttpUrl, token: String?) = request(url, token).get().build()

    private fun post(url: HttpUrl, token: String?, body: JsonObject) =
        request(url, token).post(body.toString().toRequestBody(JSON)).build()

    private fun request(url: HttpUrl, token: String?) = Request.Builder().url(url).apply {
        // Requests without a token go out with no Authorization header at all.
        if (token != null) header("Authorization", "Bearer $token")
    }

    /**
     * A refused request carries the panel's own message when it sent one.
     */
    private suspend fun <T> call(request: Request, type: Class<T>): T = withContext(Dispatchers.IO) {
        // execute blocks, which is why this runs on the IO dispatcher; use closes the response
        // even when parsing throws.
        httpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // On a failing status the body is tried as a JSON object with a string message; a
            // parse failure, a missing field or a blank message falls back to the generic text
            // carrying the status code, such as 503.
            if (!response.isSuccessful) {
                val message = runCatching { gson.fromJson(text, JsonObject::class.java).get("message").asString }.getOrNull()
                throw IllegalStateException(message?.takeIf { it.isNotBlank() } ?: "El panel respondió HTTP ${response.code}.")
            }
            // A blank success body is read as an empty object; a body that Gson reads as null,
            // such as the literal null, ends in the empty-response error.
            gson.fromJson(text.ifBlank { "{}" }, type) ?: error("El panel devolvió una respuesta vacía.")
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * The build's panel address, unless the velvilia.api.url setting points elsewhere (runs and
         * tests point it at the panel stand-in on this machine).
         */
        fun panelBaseUrl(): String = System.getProperty("velvilia.api.url")?.takeIf { it.isNotBlank() } ?: BuildConfig.VELVILIA_API_URL
    }
}
