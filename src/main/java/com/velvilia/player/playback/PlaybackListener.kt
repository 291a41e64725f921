/*
 * Passes ExoPlayer events into Compose state holders that the player screen shares. Playing and
 * ready events clear the error and reconnecting flags. The ended event requests a reconnect for a
 * live item and saves progress for any other item. Track changes rebuild the audio and subtitle
 * choices and may move a live item to a VLC queue. Errors hand the state holders to
 * handlePlaybackError. The listener keeps no state of its own, and every change goes through the
 * injected states and atomics.
 */
package com.velvilia.player.playback

import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.atomic.AtomicLong

import com.velvilia.player.data.LibraryRepository

import kotlinx.coroutines.CoroutineScope

class PlaybackListener internal constructor(
    private val isPlayingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val reconnectingState: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val queue: PlaybackQueue,
    private val playbackStateState: MutableIntState,
    private val durationMsState: MutableLongState,
    private val currentIndexState: MutableIntState,
    private val reconnectReasonState: MutableState<String?>,
    private val reconnectRequestState: MutableIntState,
    private val scope: CoroutineScope,
    private val repository: LibraryRepository,
    private val audioChoicesState: MutableState<List<TrackChoice>>,
    private val subtitleChoicesState: MutableState<List<TrackChoice>>,
    private val vlcQueueState: MutableState<PlaybackQueue?>,
    private val liveEdgeRecoveryRequestState: MutableIntState,
    private val retryAttemptsState: MutableIntState,
    private val liveHlsFallbackAttemptedState: MutableState<Boolean>,
    private val controlsVisibleState: MutableState<Boolean>,
    private val remotePlaybackConfigState: MutableState<PlaybackRemoteConfig?>,
    private val vodProxyModeState: MutableState<String>,
    private val lastStableVodPositionMsState: MutableLongState,
    private val lastVideoFrameRealtimeMs: AtomicLong,
    private val lastRenderedVideoPositionMs: AtomicLong,
    private val watchdogReconnectsState: MutableIntState,
    private val guideIndexState: MutableIntState,
    private val seekPreviewMsState: MutableState<Long?>,
    private val vodPanelState: MutableState<VodPanel>,
    private val playbackGenerationState: MutableIntState,
    private val controlSurfaceState: MutableState<ControlSurface?>
) : Player.Listener {
    // Only a change into playing clears the error message and the reconnecting flag. Pausing
    // leaves both as they are.
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
        if (isPlaying) {
            errorMessageState.value = null
            reconnectingState.value = false
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        playbackStateState.intValue = state
        when (state) {
            Player.STATE_READY -> {
                errorMessageState.value = null
                reconnectingState.value = false
                // ExoPlayer reports a negative duration (C.TIME_UNSET) when the length is unknown,
                // so the coercion stores 0 in that case.
                durationMsState.longValue = exoPlayer.duration.coerceAtLeast(0)
            }
            // Indexes items directly, so currentIndexState must hold a valid index here. For a
            // live item, raising the request counter asks for a reconnect with the reason "ended";
            // any other item saves its progress.
            Player.STATE_ENDED -> if (queue.items[currentIndexState.intValue].isLive) {
                reconnectReasonState.value = "ended"
                reconnectRequestState.intValue += 1
            } else {
                saveCurrentProgress(
                    queue,
                    exoPlayer,
                    scope,
                    currentIndexState,
                    repository
                )
            }
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        refreshTrackChoices(
            audioChoicesState,
            subtitleChoicesState,
            tracks
        )
        // getOrNull accepts an index outside the queue, and the fallback check then does not run.
        val item = queue.items.getOrNull(currentIndexState.intValue)
        // The switch to VLC happens only for a live item that is not isUrbeTranscoded and whose
        // tracks requiresVlcLiveFallback flags.
        if (item?.isLive == true && !item.isUrbeTranscoded && tracks.requiresVlcLiveFallback()) {
            Log.i("UrbePlayback", "Switching live item=${item.id} to VLC because Exo tracks are unsupported")
            // Reuses the same items at the current index, so the VLC path picks up the same
            // channel.
            vlcQueueState.value = PlaybackQueue(
                queue.items,
                currentIndexState.intValue,
                true
            )
        }
    }

    // All recovery logic lives in handlePlaybackError; this listener only passes on its states and
    // the error.
    override fun onPlayerError(error: PlaybackException) {
        handlePlaybackError(
            queue,
            exoPlayer,
            scope,
            currentIndexState,
            errorMessageState,
            reconnectingState,
            liveEdgeRecoveryRequestState,
            retryAttemptsState,
            reconnectReasonState,
            reconnectRequestState,
            liveHlsFallbackAttemptedState,
            controlsVisibleState,
            remotePlaybackConfigState,
            vlcQueueState,
            vodProxyModeState,
            lastStableVodPositionMsState,
            lastVideoFrameRealtimeMs,
            lastRenderedVideoPositionMs,
            watchdogReconnectsState,
            guideIndexState,
            seekPreviewMsState,
            vodPanelState,
            playbackGenerationState,
            controlSurfaceState,
            error
        )
    }
}
