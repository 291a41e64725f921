/*
 * Turns each remote or keyboard key-down on the playback screen into changes to the shared Compose
 * state holders and the player passed in at construction. When the live guide is open it takes
 * every key first, moving the guide cursor or starting the highlighted row. Otherwise the key's
 * meaning depends on whether the current queue item is live and on which VOD surface is active:
 * track panel, timeline preview or button row. Actual playback, seeking, track changes and exiting
 * go through the helpers play, seekVodTo, applyTrackChoice, activateSelectedButton,
 * showVodControls, moveSelectedButton and closeOrExit, each fed the same state objects.
 */
package com.velvilia.player.playback

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.velvilia.player.data.LibraryRepository
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope

// Handles remote-control key presses on the playback screen.
internal class PlaybackScreenPlaybackScreenClosure15x1(
    private val playbackQueue: PlaybackQueue,
    private val exoPlayer: ExoPlayer,
    private val currentIndex: MutableIntState,
    private val liveGuideVisible: MutableState<Boolean>,
    private val guideIndex: MutableIntState,
    private val lastVideoFrameRealtimeMs: AtomicLong,
    private val lastRenderedVideoPositionMs: AtomicLong,
    private val retryAttempts: MutableIntState,
    private val watchdogReconnects: MutableIntState,
    private val liveHlsFallbackAttempted: MutableState<Boolean>,
    private val vodProxyMode: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val reconnecting: MutableState<Boolean>,
    private val seekPreviewMs: MutableState<Long?>,
    private val vodPanel: MutableState<VodPanel>,
    private val playbackGeneration: MutableIntState,
    private val controlSurface: MutableState<ControlSurface?>,
    private val lastStableVodPositionMs: MutableLongState,
    private val remotePlaybackConfig: MutableState<PlaybackRemoteConfig?>,
    private val controlsVisible: MutableState<Boolean>,
    private val guideTimeOffset: MutableIntState,
    private val onExit: () -> Unit,
    private val scope: CoroutineScope,
    private val repository: LibraryRepository,
    private val audioChoices: MutableState<List<TrackChoice>>,
    private val subtitleChoices: MutableState<List<TrackChoice>>,
    private val selectedTrackOption: MutableIntState,
    private val durationMs: MutableLongState,
    private val selectedButton: MutableState<PlayerButton>,
    private val positionMs: MutableLongState,
) : (KeyEvent) -> Boolean {

    // Returns true when the key was consumed and false to let the event propagate to other
    // handlers.
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is handled, so a press and its release never act twice; key-up and other
        // event types always pass through unhandled.
        if (event.type != KeyEventType.KeyDown) return false
        // The current item is read before any branch, even for Back, so currentIndex must already
        // be a valid index into the queue.
        val item = playbackQueue.items[currentIndex.intValue]
        // While the guide is open, keys it does not map return false and never fall through to the
        // playback handling below.
        if (liveGuideVisible.value) {
            return when (event.key) {
                Key.DirectionUp, Key.ChannelUp -> {
                    // Moves the guide cursor up one row, stopping at the first row: 0 stays 0.
                    guideIndex.intValue = (guideIndex.intValue - 1).coerceAtLeast(0)
                    true
                }
                Key.DirectionDown, Key.ChannelDown -> {
                    // Moves down one row, stopping at the last item: with 5 items the cursor stops
                    // at 4.
                    guideIndex.intValue = (guideIndex.intValue + 1).coerceAtMost(playbackQueue.items.lastIndex)
                    true
                }
                Key.DirectionLeft -> {
                    // The guide time offset is kept in the range 0 to 24 by these two clamps.
                    guideTimeOffset.intValue = (guideTimeOffset.intValue - 1).coerceAtLeast(0)
                    true
                }
                Key.DirectionRight -> {
                    guideTimeOffset.intValue = (guideTimeOffset.intValue + 1).coerceAtMost(24)
                    true
                }
                Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> {
                    // Starts the highlighted guide row as a fresh start rather than a reconnect,
                    // using the cursor position as the target.
                    play(
                        playbackQueue = playbackQueue,
                        lastVideoFrameRealtimeMs = lastVideoFrameRealtimeMs,
                        lastRenderedVideoPositionMs = lastRenderedVideoPositionMs,
                        exoPlayer = exoPlayer,
                        retryAttempts = retryAttempts,
                        watchdogReconnects = watchdogReconnects,
                        liveHlsFallbackAttempted = liveHlsFallbackAttempted,
                        currentIndex = currentIndex,
                        vodProxyMode = vodProxyMode,
                        guideIndex = guideIndex,
                        errorMessage = errorMessage,
                        reconnecting = reconnecting,
                        seekPreviewMs = seekPreviewMs,
                        vodPanel = vodPanel,
                        playbackGeneration = playbackGeneration,
                        controlSurface = controlSurface,
                        lastStableVodPositionMs = lastStableVodPositionMs,
                        remotePlaybackConfig = remotePlaybackConfig,
                        controlsVisible = controlsVisible,
                        targetIndex = guideIndex.intValue,
                        isReconnect = false,
                    )
                    // The guide is hidden only after play has been called, so the following keys
                    // go back to the normal branch below.
                    liveGuideVisible.value = false
                    true
                }
                else -> false
            }
        }
        // Outside the guide, live items use up and down for channel changes and left and right for
        // the button row, while VOD items use them for panels, the timeline and seeking.
        return when (event.key) {
            Key.ChannelUp, Key.DirectionUp -> {
                // On a live item this steps to the previous channel, clamped at 0, so at the first
                // channel play is called again with the same index.
                if (item.isLive) {
                    play(
                        playbackQueue = playbackQueue,
                        lastVideoFrameRealtimeMs = lastVideoFrameRealtimeMs,
                        lastRenderedVideoPositionMs = lastRenderedVideoPositionMs,
                        exoPlayer = exoPlayer,
                        retryAttempts = retryAttempts,
                        watchdogReconnects = watchdogReconnects,
                        liveHlsFallbackAttempted = liveHlsFallbackAttempted,
                        currentIndex = currentIndex,
                        vodProxyMode = vodProxyMode,
                        guideIndex = guideIndex,
                        errorMessage = errorMessage,
                        reconnecting = reconnecting,
                        seekPreviewMs = seekPreviewMs,
                        vodPanel = vodPanel,
                        playbackGeneration = playbackGeneration,
                        controlSurface = controlSurface,
                        lastStableVodPositionMs = lastStableVodPositionMs,
                        remotePlaybackConfig = remotePlaybackConfig,
                        controlsVisible = controlsVisible,
                        targetIndex = (currentIndex.intValue - 1).coerceAtLeast(0),
                    )
                } else {
                    // VOD priority order: an open track panel wins, then an active timeline
                    // preview, then the fallback of showing the button row.
                    if (vodPanel.value != VodPanel.NONE) {
                        val choices = if (vodPanel.value == VodPanel.AUDIO) audioChoices.value else subtitleChoices.value
                        // floorMod wraps upward movement to the end of the list: with 3 choices,
                        // option 0 becomes floorMod(-1, 3) = 2, where plain % would give -1.
                        if (choices.isNotEmpty()) selectedTrackOption.intValue = Math.floorMod(selectedTrackOption.intValue - 1, choices.size)
                        controlsVisible.value = true
                    } else if (controlSurface.value == ControlSurface.TIMELINE && seekPreviewMs.value != null) {
                        // Steps the previewed seek target back one minute without applying it,
                        // floored at zero: 30_000 becomes 0.
                        seekPreviewMs.value = (seekPreviewMs.value!! - 60_000L).coerceAtLeast(0L)
                        controlsVisible.value = true
                    } else {
                        // Reached when no preview is active; any timeline preview is dropped
                        // before the button row is shown.
                        if (controlSurface.value == ControlSurface.TIMELINE) seekPreviewMs.value = null
                        showVodControls(exoPlayer, controlsVisible, controlSurface, seekPreviewMs, ControlSurface.BUTTONS)
                    }
                }
                true
            }
            Key.ChannelDown, Key.DirectionDown -> {
                // On a live item this steps to the next channel, clamped at the last index, so the
                // last channel replays itself.
                if (item.isLive) {
                    play(
                        playbackQueue = playbackQueue,
                        lastVideoFrameRealtimeMs = lastVideoFrameRealtimeMs,
                        lastRenderedVideoPositionMs = lastRenderedVideoPositionMs,
                        exoPlayer = exoPlayer,
                        retryAttempts = retryAttempts,
                        watchdogReconnects = watchdogReconnects,
                        liveHlsFallbackAttempted = liveHlsFallbackAttempted,
                        currentIndex = currentIndex,
                        vodProxyMode = vodProxyMode,
                        guideIndex = guideIndex,
                        errorMessage = errorMessage,
                        reconnecting = reconnecting,
                        seekPreviewMs = seekPreviewMs,
                        vodPanel = vodPanel,
                        playbackGeneration = playbackGeneration,
                        controlSurface = controlSurface,
                        lastStableVodPositionMs = lastStableVodPositionMs,
                        remotePlaybackConfig = remotePlaybackConfig,
                        controlsVisible = controlsVisible,
                        targetIndex = (currentIndex.intValue + 1).coerceAtMost(playbackQueue.items.lastIndex),
                    )
                } else {
                    if (vodPanel.value != VodPanel.NONE) {
                        val choices = if (vodPanel.value == VodPanel.AUDIO) audioChoices.value else subtitleChoices.value
                        // Wraps forward through the choices: with 3 choices, option 2 becomes 3 %
                        // 3 = 0.
                        if (choices.isNotEmpty()) selectedTrackOption.intValue = (selectedTrackOption.intValue + 1) % choices.size
                        controlsVisible.value = true
                    } else if (controlSurface.value == ControlSurface.TIMELINE && seekPreviewMs.value != null) {
                        // Moves the preview one minute forward; the upper bound comes from
                        // clampVodSeekTarget with the current duration, while the backward step
                        // only floors at zero.
                        seekPreviewMs.value = clampVodSeekTarget(seekPreviewMs.value!! + 60_000L, durationMs.longValue)
                        controlsVisible.value = true
                    } else if (controlSurface.value == ControlSurface.BUTTONS) {
                        showVodControls(exoPlayer, controlsVisible, controlSurface, seekPreviewMs, ControlSurface.TIMELINE)
                    } else {
                        showVodControls(exoPlayer, controlsVisible, controlSurface, seekPreviewMs, ControlSurface.BUTTONS)
                    }
                }
                true
            }
            Key.DirectionLeft -> {
                // For live items left never seeks; it reveals the button row and moves the
                // selection one step back.
                if (item.isLive) {
                    showVodControls(exoPlayer, controlsVisible, controlSurface, seekPreviewMs, ControlSurface.BUTTONS)
                    moveSelectedButton(playbackQueue, currentIndex, selectedButton, -1)
                } else if (vodPanel.value != VodPanel.NONE) {
                    // Left and Right both flip between the audio and subtitle panels, so direction
                    // makes no difference with only two panels.
                    vodPanel.value = if (vodPanel.value == VodPanel.AUDIO) VodPanel.SUBTITLES else VodPanel.AUDIO
                    val choices = if (vodPanel.value == VodPanel.AUDIO) audioChoices.value else subtitleChoices.value
                    // The cursor starts on the track marked selected, or on 0 when none is marked,
                    // since indexOfFirst returns -1.
                    selectedTrackOption.intValue = choices.indexOfFirst { it.selected }.coerceAtLeast(0)
                } else if (controlSurface.value == ControlSurface.BUTTONS) {
                    moveSelectedButton(playbackQueue, currentIndex, selectedButton, -1)
                } else if (controlSurface.value == ControlSurface.TIMELINE && seekPreviewMs.value != null) {
                    // With a preview active, left only moves the preview back 10 seconds; the
                    // player is not touched until Center commits it.
                    seekPreviewMs.value = (seekPreviewMs.value!! - 10_000L).coerceAtLeast(0L)
                } else {
                    // Without a preview, left seeks the player immediately 30 seconds back from
                    // its live position, floored at zero: at 20_000 ms the target is 0.
                    seekVodTo(playbackQueue, exoPlayer, currentIndex, durationMs, lastStableVodPositionMs, positionMs, reconnecting, errorMessage, seekPreviewMs, controlSurface, remotePlaybackConfig, vodProxyMode, (exoPlayer.currentPosition - 30_000L).coerceAtLeast(0L))
                }
                // Any left press, whichever branch ran, leaves the controls visible.
                controlsVisible.value = true
                true
            }
            Key.DirectionRight -> {
                // Mirrors the Left handling with the opposite direction and with forward seek
                // targets passed through clampVodSeekTarget.
                if (item.isLive) {
                    showVodControls(exoPlayer, controlsVisible, controlSurface, seekPreviewMs, ControlSurface.BUTTONS)
                    moveSelectedButton(playbackQueue, currentIndex, selectedButton, 1)
                } else if (vodPanel.value != VodPanel.NONE) {
                    vodPanel.value = if (vodPanel.value == VodPanel.AUDIO) VodPanel.SUBTITLES else VodPanel.AUDIO
                    val choices = if (vodPanel.value == VodPanel.AUDIO) audioChoices.value else subtitleChoices.value
                    selectedTrackOption.intValue = choices.indexOfFirst { it.selected }.coerceAtLeast(0)
                } else if (controlSurface.value == ControlSurface.BUTTONS) {
                    moveSelectedButton(playbackQueue, currentIndex, selectedButton, 1)
                } else if (controlSurface.value == ControlSurface.TIMELINE && seekPreviewMs.value != null) {
                    // Moves the preview 10 seconds forward, bounded through clampVodSeekTarget
                    // with the duration.
                    seekPreviewMs.value = clampVodSeekTarget(seekPreviewMs.value!! + 10_000L, durationMs.longValue)
                } else {
                    // Without a preview, seeks the player at once 30 seconds ahead of its current
                    // position, bounded by clampVodSeekTarget.
                    seekVodTo(playbackQueue, exoPlayer, currentIndex, durationMs, lastStableVodPositionMs, positionMs, reconnecting, errorMessage, seekPreviewMs, controlSurface, remotePlaybackConfig, vodProxyMode, clampVodSeekTarget(exoPlayer.currentPosition + 30_000L, durationMs.longValue))
                }
                controlsVisible.value = true
                true
            }
            Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> {
                // A shown error takes precedence over every other Center meaning: it restarts the
                // current item from the player's current position.
                if (errorMessage.value != null) {
                    play(
                        playbackQueue = playbackQueue,
                        lastVideoFrameRealtimeMs = lastVideoFrameRealtimeMs,
                        lastRenderedVideoPositionMs = lastRenderedVideoPositionMs,
                        exoPlayer = exoPlayer,
                        retryAttempts = retryAttempts,
                        watchdogReconnects = watchdogReconnects,
                        liveHlsFallbackAttempted = liveHlsFallbackAttempted,
                        currentIndex = currentIndex,
                        vodProxyMode = vodProxyMode,
                        guideIndex = guideIndex,
                        errorMessage = errorMessage,
                        reconnecting = reconnecting,
                        seekPreviewMs = seekPreviewMs,
                        vodPanel = vodPanel,
                        playbackGeneration = playbackGeneration,
                        controlSurface = controlSurface,
                        lastStableVodPositionMs = lastStableVodPositionMs,
                        remotePlaybackConfig = remotePlaybackConfig,
                        controlsVisible = controlsVisible,
                        targetIndex = currentIndex.intValue,
                        targetStartPositionMs = exoPlayer.currentPosition,
                    )
                } else if (vodPanel.value != VodPanel.NONE) {
                    // getOrNull returns null when the cursor is past the end of the list, for
                    // example after the list shrank, and in that case nothing is applied.
                    val choice = (if (vodPanel.value == VodPanel.AUDIO) audioChoices.value else subtitleChoices.value).getOrNull(selectedTrackOption.intValue)
                    // The track type passed along follows the open panel: audio for the audio
                    // panel, text for the subtitle panel.
                    if (choice != null) applyTrackChoice(exoPlayer, vodPanel, controlsVisible, choice, if (vodPanel.value == VodPanel.AUDIO) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT)
                } else if (controlSurface.value == ControlSurface.TIMELINE && seekPreviewMs.value != null) {
                    // Commits the previewed target as a real seek, then clears the preview so
                    // arrows go back to immediate 30-second seeks.
                    seekVodTo(playbackQueue, exoPlayer, currentIndex, durationMs, lastStableVodPositionMs, positionMs, reconnecting, errorMessage, seekPreviewMs, controlSurface, remotePlaybackConfig, vodProxyMode, seekPreviewMs.value!!)
                    seekPreviewMs.value = null
                } else if (controlSurface.value == ControlSurface.BUTTONS) {
                    // On the button row, Center acts on whichever button the selection points at.
                    activateSelectedButton(
                        playbackQueue = playbackQueue,
                        exoPlayer = exoPlayer,
                        currentIndex = currentIndex,
                        selectedButton = selectedButton,
                        vodPanel = vodPanel,
                        audioChoices = audioChoices,
                        selectedTrackOption = selectedTrackOption,
                        controlsVisible = controlsVisible,
                        controlSurface = controlSurface,
                        durationMs = durationMs,
                        lastStableVodPositionMs = lastStableVodPositionMs,
                        positionMs = positionMs,
                        reconnecting = reconnecting,
                        errorMessage = errorMessage,
                        seekPreviewMs = seekPreviewMs,
                        remotePlaybackConfig = remotePlaybackConfig,
                        vodProxyMode = vodProxyMode,
                        subtitleChoices = subtitleChoices,
                    )
                } else if (controlsVisible.value && !item.isLive) {
                    // With controls visible but no surface active, a VOD item opens the button row
                    // instead of toggling playback.
                    showVodControls(exoPlayer, controlsVisible, controlSurface, seekPreviewMs, ControlSurface.BUTTONS)
                } else if (controlsVisible.value) {
                    // Only live items with visible controls toggle play and pause here; while
                    // controls are hidden the first press does nothing but show them.
                    if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                }
                // Every Center press ends with the controls visible.
                controlsVisible.value = true
                true
            }
            Key.Menu -> {
                if (!item.isLive) {
                    // Menu cycles VOD panels NONE to AUDIO to SUBTITLES and back to NONE; on a
                    // live item it only shows the controls.
                    vodPanel.value = when (vodPanel.value) {
                        VodPanel.NONE -> VodPanel.AUDIO
                        VodPanel.AUDIO -> VodPanel.SUBTITLES
                        VodPanel.SUBTITLES -> VodPanel.NONE
                    }
                    val choices = if (vodPanel.value == VodPanel.AUDIO) audioChoices.value else subtitleChoices.value
                    // The cursor is reset to the selected track even when the panel has just
                    // closed, in which case the subtitle list is used.
                    selectedTrackOption.intValue = choices.indexOfFirst { it.selected }.coerceAtLeast(0)
                }
                controlsVisible.value = true
                true
            }
            Key.Back, Key.Escape -> {
                // Back and Escape are always consumed; closeOrExit receives the exit callback,
                // coroutine scope and repository to decide between closing an overlay and leaving
                // the screen.
                closeOrExit(playbackQueue, currentIndex, vodPanel, seekPreviewMs, controlsVisible, liveGuideVisible, onExit, exoPlayer, scope, repository)
                true
            }
            else -> false
        }
    }
}
