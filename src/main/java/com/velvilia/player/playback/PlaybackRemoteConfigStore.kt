/*
 * Supplies the playback config by fetching JSON from a remote endpoint and keeping the last body
 * received in private SharedPreferences. refresh stores the raw body before parsing it, so cached
 * later returns whatever that body parses to, and any failure in the fetch falls back to the
 * cached copy. parse maps the JSON onto PlaybackRemoteConfig, falling back to
 * PlaybackRemoteConfig.DEFAULT per field, per section or entirely.
 */
package com.velvilia.player.playback

import android.content.Context
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object PlaybackRemoteConfigStore {
    private const val PREFS = "velvilia_playback_config"
    private const val KEY_JSON = "json"
    private const val TAG = "UrbePlaybackConfig"

    fun cached(context: Context): PlaybackRemoteConfig =
        parse(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_JSON, null),
        )

    /**
     * Runs on Dispatchers.IO; connect and read each time out after 2,500 ms, and any exception in
     * the block is logged and answered with cached(context) instead of propagating.
     */
    suspend fun refresh(context: Context): PlaybackRemoteConfig = withContext(Dispatchers.IO) {
        runCatching {
            val base = "".trimEnd(*charArrayOf())
            val connection = (URL("$base/api/app/playback-config").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 2_500
                readTimeout = 2_500
                setRequestProperty("Accept", "application/json")
            }
            // disconnect runs even when reading fails; an HTTP error status makes inputStream
            // throw, so nothing is stored in that case.
            val body = try { connection.inputStream.bufferedReader().use { it.readText() } } finally { connection.disconnect() }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_JSON, body)
                .apply()
            parse(body)
        }.onFailure { error ->
            Log.w(TAG, "No se pudo actualizar playback-config remoto", error)
        }.getOrElse { cached(context) }
    }

    /**
     * Malformed JSON yields DEFAULT outright, while a missing section or entry keeps its defaults.
     * Example: {"live_offsets":{"direct_live":{"target_offset_ms":30000}}} gives a direct target
     * of 30,000 with min 25,000 and max 120,000, and everything else from DEFAULT.
     */
    internal fun parse(rawJson: String?): PlaybackRemoteConfig {
        if (rawJson.isNullOrBlank()) return PlaybackRemoteConfig.DEFAULT
        return runCatching {
            val root = JSONObject(rawJson)
            val offsets = root.optJSONObject("live_offsets") ?: JSONObject()
            val buffers = root.optJSONObject("buffers") ?: JSONObject()
            PlaybackRemoteConfig(
                directLive = offsets.optOffset("direct_live", PlaybackRemoteConfig.DEFAULT.directLive),
                transcodedLive = offsets.optOffset("transcoded_live", PlaybackRemoteConfig.DEFAULT.transcodedLive),
                directLiveBuffer = buffers.optBuffer("direct_live", PlaybackRemoteConfig.DEFAULT.directLiveBuffer),
                transcodedLiveBuffer = buffers.optBuffer("transcoded_live", PlaybackRemoteConfig.DEFAULT.transcodedLiveBuffer),
            )
        }.getOrDefault(PlaybackRemoteConfig.DEFAULT)
    }

    /**
     * Each key falls back on its own, so a partial entry mixes remote and default values.
     */
    private fun JSONObject.optOffset(name: String, fallback: LiveOffsetConfig): LiveOffsetConfig {
        val value = optJSONObject(name) ?: return fallback
        return LiveOffsetConfig(
            targetOffsetMs = value.optLong("target_offset_ms", fallback.targetOffsetMs),
            minOffsetMs = value.optLong("min_offset_ms", fallback.minOffsetMs),
            maxOffsetMs = value.optLong("max_offset_ms", fallback.maxOffsetMs),
        )
    }

    private fun JSONObject.optBuffer(name: String, fallback: LiveBufferConfig): LiveBufferConfig {
        val value = optJSONObject(name) ?: return fallback
        return LiveBufferConfig(
            minBufferMs = value.optInt("min_buffer_ms", fallback.minBufferMs),
            maxBufferMs = value.optInt("max_buffer_ms", fallback.maxBufferMs),
            bufferForPlaybackMs = value.optInt("buffer_for_playback_ms", fallback.bufferForPlaybackMs),
            bufferForRebufferMs = value.optInt("buffer_for_rebuffer_ms", fallback.bufferForRebufferMs),
        )
    }
}
