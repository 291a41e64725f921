package com.velvilia.player.playback

import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Tracks
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal val PlayerMint = Color(0xFF43E6A5)
internal val PlayerNight = Color(0xFF05070B)
internal val PlayerMuted = Color(0xFF9AA6B2)

/** Streams the panel transcodes on the fly are served from its transcode proxy paths. */
internal fun Uri.isUrbeTranscodedUrl(): Boolean = path.orEmpty().contains("/transcode/")

val PlaybackItem.isUrbeTranscoded: Boolean
    get() = uri.isUrbeTranscodedUrl()

/**
 * True when the stream has audio or video that ExoPlayer cannot play on this device, so only VLC
 * could show it.
 */
internal fun Tracks.requiresVlcLiveFallback(): Boolean =
    listOf(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO).any { type ->
        val ofType = groups.filter { it.type == type }
        // A type with no groups does not count; every group of that type must be unsupported.
        ofType.isNotEmpty() && ofType.none { it.isSupported }
    }

/** Drops the account from provider paths (/live/user/pass/id) and the query before logging. */
internal fun Uri.redactedForLog(): String {
    val segments = pathSegments
    val redacted = if (segments.size >= 4 && segments[0] in setOf("live", "movie", "series")) {
        listOf(segments[0], "***", "***") + segments.drop(3)
    } else {
        segments
    }
    // Port is -1 when absent, so it is left out; query and user info are never written.
    return "${scheme}://${host}${if (port > 0) ":$port" else ""}/${redacted.joinToString("/")}"
}

/**
 * HTTP status and not-found errors count too, so a refused raw path also falls back.
 */
private val containerErrors = setOf(
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
)

/**
 * A provider live channel that fails as a raw stream is tried once more as HLS, which the same
 * provider path serves under .m3u8; transcoded and already-HLS items are not.
 */
internal fun shouldRetryAsMobileHls(item: PlaybackItem, error: PlaybackException): Boolean =
    item.isLive && !item.isUrbeTranscoded && !item.extension.equals("m3u8", ignoreCase = true) &&
        error.errorCode in containerErrors

/** The transcoder answers errors while it starts, so the first few are waited out. */
internal fun shouldRetryUrbeTranscodeStartup(item: PlaybackItem, error: PlaybackException, attempts: Int): Boolean =
    item.isUrbeTranscoded && attempts < 3 && error.errorCode in containerErrors + PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED

/** A running transcoded channel that drops or falls behind is reconnected a few times. */
internal fun shouldRecoverUrbeTranscodedLive(item: PlaybackItem, error: PlaybackException, attempts: Int): Boolean =
    item.isLive && item.isUrbeTranscoded && attempts < 5 && error.errorCode in setOf(
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
    )

/** The item's URI, or its HLS twin for the fallback. */
internal fun PlaybackItem.playbackUri(useHlsFallback: Boolean): Uri =
    if (useHlsFallback) Uri.parse(uri.toString().substringBeforeLast('.') + ".m3u8") else uri

/**
 * Live items get the live-edge offsets of the playback config, transcoded ones the wider set.
 */
internal fun PlaybackItem.toMobileMediaItem(config: PlaybackRemoteConfig, useHlsFallback: Boolean): MediaItem {
    // The HLS twin swaps only the last extension: .../7.ts becomes .../7.m3u8.
    val builder = MediaItem.Builder().setUri(playbackUri(useHlsFallback)).setMediaId(id)
    // The MIME type is set so ExoPlayer plays HLS even where the URI alone would not show it.
    if (useHlsFallback || extension.equals("m3u8", ignoreCase = true)) builder.setMimeType(MimeTypes.APPLICATION_M3U8)
    if (isLive) {
        val offsets = if (isUrbeTranscoded) config.transcodedLive else config.directLive
        builder.setLiveConfiguration(
            MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(offsets.targetOffsetMs)
                .setMinOffsetMs(offsets.minOffsetMs)
                .setMaxOffsetMs(offsets.maxOffsetMs)
                .build(),
        )
    }
    return builder.build()
}

/** EPG times may come in seconds or milliseconds since the epoch. */
internal fun epochMillis(value: Long): Long = if (value < 100_000_000_000L) value * 1000 else value

/**
 * The guide's program columns for the time the guide points at (timeOffset half hours ahead):
 * current = what airs then, otherwise what follows it.
 */
internal fun guideProgram(item: PlaybackItem, timeOffset: Int, current: Boolean): String {
    // Each offset step is 30 minutes: timeOffset 2 gives now plus 3_600_000 ms.
    val at = System.currentTimeMillis() + timeOffset * 30 * 60_000L
    // Seconds are scaled up, e.g. an end of 1_700_000_000 becomes 1_700_000_000_000 ms.
    val end = item.currentEnd?.let(::epochMillis)
    // A missing end counts as still airing, so the current title stays shown.
    val airing = end == null || at < end
    val clock = SimpleDateFormat("HH:mm", Locale.getDefault())
    return if (current) {
        val title = (if (airing) item.currentProgram else item.nextProgram) ?: return "Sin información"
        if (timeOffset == 0) "Ahora · $title" else "${clock.format(Date(at))} · $title"
    } else {
        // Once the current program has ended, the current column shows its successor, so this
        // column is left empty.
        val title = (if (airing) item.nextProgram else null) ?: return "Sin información"
        if (end != null) "${clock.format(Date(end))} · $title" else "Después · $title"
    }
}
