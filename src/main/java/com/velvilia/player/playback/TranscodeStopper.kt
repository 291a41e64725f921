package com.velvilia.player.playback

import android.net.Uri
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Streams the panel transcodes keep a server process alive until told to stop; leaving a
 * transcoded stream tells the panel behind it, off the main thread, and ignores failures.
 */
object TranscodeStopper {
    /**
     * Only items flagged as transcoded get this far, and they always send "exit" as the reason.
     */
    fun stopIfNeeded(item: PlaybackItem) {
        if (item.isUrbeTranscoded) stopUrlIfNeeded(item.uri.toString(), "exit")
    }

    fun stopUrlIfNeeded(uri: String, reason: String) {
        val parsed = Uri.parse(uri)
        if (!parsed.isUrbeTranscodedUrl()) return
        // Keeps the stream's scheme and authority, port included, and drops its path and query.
        val endpoint = "${parsed.scheme}://${parsed.encodedAuthority}/api/app/transcode/stop"
        thread(name = "transcode-stop") {
            runCatching {
                val connection = URL(endpoint).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                // Connect and read each give up after 2.5 s, so a silent panel cannot hold the
                // thread for long.
                connection.connectTimeout = 2_500
                connection.readTimeout = 2_500
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use {
                    it.write(JSONObject().put("url", uri).put("reason", reason).toString().toByteArray())
                }
                // Reading the response code completes the request before the connection is
                // dropped.
                connection.responseCode
                connection.disconnect()
            }.onFailure { Log.w("UrbeTranscode", "No se pudo detener la transcodificación", it) }
        }
    }
}
