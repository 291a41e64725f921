/*
 * Unit-tests the playback helpers used by the phone and TV screens against a real ExoPlayer under
 * Robolectric, released after each test. item builds a channel or title with a guide entry ending
 * ten minutes from now. direct points at a provider live path and transcoded at a panel proxy
 * transcode path, and different retry rules apply to each. Tests call the rule functions with
 * chosen PlaybackException codes and state holders, then read the holders to see what each rule
 * decided.
 */
package com.velvilia.player.playback

import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The retry, fallback, seek and guide rules both players rest on. */
@RunWith(AndroidJUnit4::class)
class PlaybackRulesTest {
    /**
     * Built on the application context for each instance and released in release after every test.
     */
    private val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()

    @After
    fun release() = player.release()

    /**
     * currentEnd is in seconds, now plus 600, so "Noticiero" is still the current program while a
     * test runs.
     */
    private fun item(url: String, live: Boolean = true, extension: String = "ts") =
        PlaybackItem("1", "Canal", Uri.parse(url), if (live) PlaybackType.LIVE else PlaybackType.MOVIE, live, extension,
            currentProgram = "Noticiero", currentEnd = System.currentTimeMillis() / 1000 + 600, nextProgram = "Deportes")

    /**
     * An exception carrying only the given code, with message "falla" and no cause.
     */
    private fun error(code: Int) = PlaybackException("falla", null, code)

    private val direct = item("http://p/live/u/p/1.ts")
    private val transcoded = item("http://panel/proxy/live/transcode/1.ts")

    @Test
    fun retryRulesDependOnTheStreamAndTheBudget() {
        val container = error(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED)
        // Only a direct live .ts stream with a container error retries as HLS: not an m3u8 stream,
        // not a transcoded one, not a movie.
        assertTrue(shouldRetryAsMobileHls(direct, container))
        assertFalse(shouldRetryAsMobileHls(direct.copy(extension = "m3u8"), container))
        assertFalse(shouldRetryAsMobileHls(transcoded, container))
        assertFalse(shouldRetryAsMobileHls(item("http://p/movie/u/p/1.mp4", live = false), container))
        // Transcode startup retries are allowed at count 2 but not at 3, and never for direct
        // streams.
        assertTrue(shouldRetryUrbeTranscodeStartup(transcoded, error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS), 2))
        assertFalse(shouldRetryUrbeTranscodeStartup(transcoded, error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS), 3))
        assertFalse(shouldRetryUrbeTranscodeStartup(direct, error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS), 0))
        // Live recovery of a transcoded stream is allowed at count 4 and refused at 5.
        assertTrue(shouldRecoverUrbeTranscodedLive(transcoded, error(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW), 4))
        assertFalse(shouldRecoverUrbeTranscodedLive(transcoded, error(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW), 5))
        // With the flag true, the .ts path becomes .m3u8.
        assertEquals("http://p/live/u/p/1.m3u8", direct.toMobileMediaItem(PlaybackRemoteConfig.DEFAULT, true).localConfiguration?.uri.toString())
        // With the flag false and the DEFAULT config, the transcoded live item gets a target
        // offset of 90_000 ms.
        assertEquals(90_000L, transcoded.toMobileMediaItem(PlaybackRemoteConfig.DEFAULT, false).liveConfiguration.targetOffsetMs)
    }

    @Test
    fun unsupportedVideoNeedsVlcAndLogsHideTheAccount() {
        fun group(mime: String, support: Int) = Tracks.Group(TrackGroup(Format.Builder().setSampleMimeType(mime).build()), false, intArrayOf(support), booleanArrayOf(false))
        // An H.265 video track marked FORMAT_UNSUPPORTED_SUBTYPE requires VLC; a handled
        // audio-only track list does not.
        assertTrue(Tracks(listOf(group(MimeTypes.VIDEO_H265, C.FORMAT_UNSUPPORTED_SUBTYPE), group(MimeTypes.AUDIO_AAC, C.FORMAT_HANDLED))).requiresVlcLiveFallback())
        assertFalse(Tracks(listOf(group(MimeTypes.AUDIO_RAW, C.FORMAT_HANDLED))).requiresVlcLiveFallback())
        // The two path segments after live are masked and the query is dropped.
        assertEquals("http://p/live/***/***/1.ts", Uri.parse("http://p/live/user/secret/1.ts?token=x").redactedForLog())
    }

    @Test
    fun seeksStayInsideTheTitleAndTheGuideReadsAhead() {
        // Negative targets clamp to 0 and targets past the duration clamp to it; a duration of 0
        // leaves the target as given.
        assertEquals(0L, clampVodSeekTarget(-5_000, 60_000))
        assertEquals(60_000L, clampVodSeekTarget(90_000, 60_000))
        assertEquals(90_000L, clampVodSeekTarget(90_000, 0))
        // Offset 0 with true reads "Ahora · Noticiero". Offset 0 with false and offset 1 with true
        // both end with the next program. Offset 1 with false has no information.
        assertEquals("Ahora · Noticiero", guideProgram(direct, 0, true))
        assertTrue(guideProgram(direct, 0, false).endsWith(" · Deportes"))
        assertTrue(guideProgram(direct, 1, true).endsWith(" · Deportes"))
        assertEquals("Sin información", guideProgram(direct, 1, false))
    }

    @Test
    fun phoneListenerFallsBackToHlsOnceThenVlcOrAMessage() {
        val forceVlc = mutableStateOf(false)
        val hlsTried = mutableStateOf(false)
        val message = mutableStateOf<String?>(null)
        // Builds the phone listener with fresh holders, sharing forceVlc, hlsTried and message so
        // the test can read what it decided.
        fun listener(target: PlaybackItem) = MobilePlaybackScreenMobilePlaybackScreenListenerClosure3x1x1(
            mutableStateOf(false), mutableIntStateOf(0), target, forceVlc, hlsTried, message, mutableStateOf(false), player,
            mutableStateOf(PlaybackRemoteConfig.DEFAULT), mutableIntStateOf(0),
        )
        val live = listener(direct)
        // On direct live, the first malformed container switches to HLS and shows no message.
        live.onPlayerError(error(PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED))
        assertTrue(hlsTried.value)
        assertNull(message.value)
        // The second malformed container, with HLS already tried, shows the message.
        live.onPlayerError(error(PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED))
        assertEquals("La señal llegó con formato inválido.", message.value)
        // A decoder init failure on an mkv movie sets forceVlc.
        listener(item("http://p/movie/u/p/1.mkv", live = false)).onPlayerError(error(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED))
        assertTrue(forceVlc.value)
    }

    @Test
    fun tvErrorsReconnectLiveThenGiveUpAndSendDecoderFailuresToVlc() {
        // Index 0 is the direct live channel and index 1 a movie behind the panel's smart VOD
        // proxy.
        val queue = PlaybackQueue(listOf(direct, item("http://panel/proxy/vod/smart/2.mkv", live = false, extension = "mkv")), 0)
        val index = mutableIntStateOf(0)
        val message = mutableStateOf<String?>(null)
        val retries = mutableIntStateOf(0)
        val reconnects = mutableIntStateOf(0)
        val vlc = mutableStateOf<PlaybackQueue?>(null)
        val proxyMode = mutableStateOf("smart")
        // Each call passes new holders for most arguments and shares the ones declared above.
        // Dispatchers.Unconfined starts any launched coroutine at once on this thread.
        fun fail(code: Int) = handlePlaybackError(
            queue, player, CoroutineScope(Dispatchers.Unconfined), index, message, mutableStateOf(false), mutableIntStateOf(0),
            retries, mutableStateOf(null), reconnects, mutableStateOf(true), mutableStateOf(false), mutableStateOf(null), vlc,
            proxyMode, mutableLongStateOf(0), AtomicLong(), AtomicLong(), mutableIntStateOf(0), mutableIntStateOf(0),
            mutableStateOf(null), mutableStateOf(VodPanel.NONE), mutableIntStateOf(0), mutableStateOf(null), error(code),
        )
        // Three connection failures each reconnect without a message.
        repeat(3) { fail(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) }
        assertEquals(3, reconnects.intValue)
        assertNull(message.value)
        // The fourth gives up and shows the message.
        fail(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        assertEquals("No se pudo conectar con la señal.", message.value)
        fail(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)
        // A decoder failure hands the whole queue to VLC, at index 0 with its third argument set
        // to true.
        assertEquals(PlaybackQueue(queue.items, 0, true), vlc.value)
        index.intValue = 1
        // On the movie, a malformed container switches the proxy mode from smart to remux and
        // reloads the player with a /proxy/vod/remux/ URI.
        fail(PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED)
        assertEquals("remux", proxyMode.value)
        assertTrue(player.currentMediaItem?.localConfiguration?.uri.toString().contains("/proxy/vod/remux/"))
        // Runs work the player posted to the main looper, so it finishes within the test.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
