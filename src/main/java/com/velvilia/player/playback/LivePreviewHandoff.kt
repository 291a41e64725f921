/*
 * Holds at most one muted ExoPlayer, keyed by a library item id and the URI it plays. startPreview
 * reuses that player when both keys match, and otherwise releases it and builds a fresh one.
 * prepareHandoff marks the item as pending, but only when the preview plays the item's own
 * playbackUrl. takeFor then gives the player to a live PlaybackItem with the same id and URI,
 * unmutes it and forgets it. stopPreviewIfCurrent leaves a pending item alone, so the expected
 * order is startPreview, prepareHandoff, takeFor.
 */
package com.velvilia.player.playback

import android.content.Context
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import com.velvilia.player.data.LibraryItem

/**
 * Keeps one muted live preview player alive so it can be handed off to
 * fullscreen playback without tuning the stream a second time.
 */
class LivePreviewHandoff(context: Context) {

    private val appContext = context.applicationContext

    private var player: ExoPlayer? = null
    private var currentItemId: String? = null
    private var currentUri: String? = null
    private var pendingHandoffItemId: String? = null

    /**
     * Only looks up the running player for this item's URI; it never builds or starts one.
     */
    fun previewPlayerFor(item: LibraryItem): ExoPlayer? {
        val uri = previewPlaybackUri(item) ?: return null
        val current = player ?: return null
        return if (currentItemId == item.id && currentUri == uri) current else null
    }

    fun startPreview(item: LibraryItem): ExoPlayer? {
        val uri = previewPlaybackUri(item) ?: return null
        val existing = player
        // When the id and URI both match, the stream is not tuned again: the player is re-muted
        // and resumed, and prepare runs only when it sits idle, for example after stop().
        if (existing != null && currentItemId == item.id && currentUri == uri) {
            existing.volume = 0f
            existing.playWhenReady = true
            if (existing.playbackState == Player.STATE_IDLE) existing.prepare()
            existing.play()
            return existing
        }

        // Releasing first runs the stop hook for the old URI and clears any pending handoff before
        // the new keys are set.
        release()
        currentItemId = item.id
        currentUri = uri
        pendingHandoffItemId = null

        val freshPlayer = buildPlayer()
        player = freshPlayer
        freshPlayer.volume = 0f
        freshPlayer.playWhenReady = true
        freshPlayer.repeatMode = Player.REPEAT_MODE_OFF
        freshPlayer.setMediaItem(MediaItem.fromUri(uri))
        freshPlayer.prepare()
        freshPlayer.play()
        Log.i(PREVIEW_LOG_TAG, "Started live preview item=${item.id}")
        return freshPlayer
    }

    fun prepareHandoff(item: LibraryItem) {
        val uri = previewPlaybackUri(item)
        val playbackUri = item.playbackUrl
        // If the preview fell back to previewUrl, fullscreen would play a different stream, so
        // nothing is marked.
        if (uri == null || uri != playbackUri) return
        if (currentItemId != item.id || currentUri != uri || player == null) return
        pendingHandoffItemId = item.id
        Log.i(PREVIEW_LOG_TAG, "Prepared preview handoff item=${item.id}")
    }

    fun stopPreviewIfCurrent(item: LibraryItem) {
        // A pending handoff keeps the player alive until takeFor adopts it or release() is called
        // directly.
        if (pendingHandoffItemId == item.id) return
        if (currentItemId == item.id) release()
    }

    fun takeFor(item: PlaybackItem): ExoPlayer? {
        val current = player ?: return null
        if (!item.isLive || currentItemId != item.id || currentUri != item.uri.toString()) return null
        // Without a prior prepareHandoff for this id, the caller gets null and must open its own
        // stream.
        if (pendingHandoffItemId != item.id) return null

        // Clearing the fields hands ownership to the caller, so a later release() neither stops
        // this player nor passes its URI to TranscodeStopper.
        player = null
        currentItemId = null
        currentUri = null
        pendingHandoffItemId = null
        current.volume = 1f
        current.playWhenReady = true
        Log.i(PREVIEW_LOG_TAG, "Adopted live preview item=${item.id}")
        return current
    }

    fun release() {
        val uri = currentUri
        // runCatching swallows errors from stop or release, so the fields below are still reset.
        player?.runCatching {
            stop()
            clearMediaItems()
            release()
        }
        if (uri != null) {
            TranscodeStopper.stopUrlIfNeeded(uri, "preview")
        }
        player = null
        currentItemId = null
        currentUri = null
        pendingHandoffItemId = null
    }

    private fun buildPlayer(): ExoPlayer {
        val renderFactory = DefaultRenderersFactory(appContext)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(PREVIEW_HTTP_TIMEOUT_MS)
            .setReadTimeoutMs(PREVIEW_HTTP_TIMEOUT_MS)
            .setUserAgent(PREVIEW_USER_AGENT)
        val dataSourceFactory = DefaultDataSource.Factory(appContext, httpFactory)
        // Media3 order: buffer at least 12 s and at most 60 s, start after 2.5 s, and resume after
        // a rebuffer once 5 s are loaded.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                12_000,
                60_000,
                2_500,
                5_000
            )
            .build()

        return ExoPlayer.Builder(appContext, renderFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setLoadControl(loadControl)
            .build()
    }
}

/**
 * Returns a non-blank playbackUrl, or else a non-blank previewUrl. If both are null or blank it
 * returns null, and each public method then returns null or does nothing.
 */
internal fun previewPlaybackUri(item: LibraryItem): String? =
    item.playbackUrl?.takeIf { it.isNotBlank() }
        ?: item.previewUrl?.takeIf { it.isNotBlank() }

/**
 * Used for both the connect timeout and the read timeout.
 */
internal const val PREVIEW_HTTP_TIMEOUT_MS = 18_000
internal const val PREVIEW_LOG_TAG = "UrbePreview"
internal const val PREVIEW_USER_AGENT = "VelviLia/1.0"
