/*
 * Turns remote and keyboard key-down events into changes of the shared Compose state for the VOD
 * player screen and into calls on the VLC MediaPlayer. Each key is resolved by priority: an open
 * track panel first, then the current control surface, then plain seeking or play/pause. Most work
 * is handed to helpers such as seekTo, openPanel, showControls, moveButton, activateButton and
 * applyPanelChoice, which receive the same state holders this class captures, so a change made
 * here and a change made there land in the same state. A handled key returns true so the event is
 * consumed, while other keys and all non-KeyDown events return false.
 */
package com.velvilia.player.playback

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.velvilia.player.data.LibraryRepository
import kotlinx.coroutines.CoroutineScope
import org.videolan.libvlc.MediaPlayer

/** Handles remote and keyboard keys for the VOD player: panels, control surfaces, seeking and play/pause. */
internal class VlcVodPlaybackScreenVlcVodPlaybackScreenClosure9x1(
    private val mediaPlayer: MediaPlayer,
    private val item: PlaybackItem,
    private val onExit: () -> Unit,
    private val panel: MutableState<VlcPanel>,
    private val controlsVisible: MutableState<Boolean>,
    private val controlSurface: MutableState<VlcControlSurface>,
    private val seekPreviewMs: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val durationMs: MutableLongState,
    private val positionMs: MutableLongState,
    private val repository: LibraryRepository,
    private val audioChoices: MutableState<List<VlcTrackChoice>>,
    private val subtitleChoices: MutableState<List<VlcTrackChoice>>,
    private val selectedTrackOption: MutableState<Int>,
    private val selectedButton: MutableState<VlcButton>,
    private val errorMessage: MutableState<String?>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false, so each press triggers at most one action.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Back, Key.Escape -> {
                // Back and Escape are always consumed, and closeOrExit also gets the progress
                // state and repository along with the panel and surface state.
                closeOrExit(
                    item = item, onExit = onExit, panel = panel, mediaPlayer = mediaPlayer,
                    controlsVisible = controlsVisible, controlSurface = controlSurface,
                    seekPreviewMs = seekPreviewMs, scope = scope, durationMs = durationMs,
                    positionMs = positionMs, repository = repository
                )
                true
            }
            Key.DirectionLeft -> {
                if (panel.value != VlcPanel.NONE) {
                    // With a panel open, Left swaps between the two track panels: AUDIO goes to
                    // SUBTITLES, and any other open panel goes to AUDIO.
                    openPanel(mediaPlayer, audioChoices, subtitleChoices, panel, selectedTrackOption, controlsVisible, controlSurface, seekPreviewMs, if (panel.value == VlcPanel.AUDIO) VlcPanel.SUBTITLES else VlcPanel.AUDIO)
                } else if (controlSurface.value == VlcControlSurface.BUTTONS) {
                    moveButton(selectedButton, -1)
                } else if (controlSurface.value == VlcControlSurface.TIMELINE) {
                    // On the timeline, a pending preview steps back 10 s, floored at 0 (5 000 ms
                    // becomes 0). The let block yields a non-null Unit, so the elvis branch runs
                    // only with no preview and seeks straight to 30 s before the player's current
                    // time.
                    seekPreviewMs.value?.let { previewMs -> seekPreviewMs.value = (previewMs - 10_000L).coerceAtLeast(0) }
                        ?: seekTo(item, mediaPlayer, durationMs, seekPreviewMs, positionMs, controlsVisible, controlSurface, (mediaPlayer.time - 30_000L).coerceAtLeast(0))
                } else {
                    // Outside panels and surfaces, Left is a plain 30 s rewind, floored at 0.
                    seekTo(item, mediaPlayer, durationMs, seekPreviewMs, positionMs, controlsVisible, controlSurface, (mediaPlayer.time - 30_000L).coerceAtLeast(0))
                }
                // Every Left outcome leaves the controls shown.
                controlsVisible.value = true
                true
            }
            Key.DirectionRight -> {
                // Duration is read once up front. A value of 0 or less is treated as unknown, and
                // forward targets are then left unclamped.
                val length = safeDuration(mediaPlayer, durationMs)
                if (panel.value != VlcPanel.NONE) {
                    openPanel(mediaPlayer, audioChoices, subtitleChoices, panel, selectedTrackOption, controlsVisible, controlSurface, seekPreviewMs, if (panel.value == VlcPanel.AUDIO) VlcPanel.SUBTITLES else VlcPanel.AUDIO)
                } else if (controlSurface.value == VlcControlSurface.BUTTONS) {
                    moveButton(selectedButton, 1)
                } else if (controlSurface.value == VlcControlSurface.TIMELINE) {
                    seekPreviewMs.value?.let { previewMs ->
                        val next = previewMs + 10_000L
                        // The preview advances 10 s, capped at a known length: with length 120 000
                        // and preview 115 000, the result is 120 000.
                        seekPreviewMs.value = if (length > 0) next.coerceAtMost(length) else next
                    } ?: run {
                        // With no preview yet, Right seeks 30 s ahead of the live player time
                        // instead.
                        val target = mediaPlayer.time + 30_000L
                        seekTo(item, mediaPlayer, durationMs, seekPreviewMs, positionMs, controlsVisible, controlSurface, if (length > 0) target.coerceAtMost(length) else target)
                    }
                } else {
                    val target = mediaPlayer.time + 30_000L
                    seekTo(item, mediaPlayer, durationMs, seekPreviewMs, positionMs, controlsVisible, controlSurface, if (length > 0) target.coerceAtMost(length) else target)
                }
                controlsVisible.value = true
                true
            }
            Key.DirectionUp -> {
                if (panel.value != VlcPanel.NONE) {
                    val choices = if (panel.value == VlcPanel.AUDIO) audioChoices.value else subtitleChoices.value
                    if (choices.isNotEmpty()) {
                        // floorMod wraps upward past the first entry: option 0 in a list of 3
                        // becomes 2. An empty list leaves the index untouched.
                        selectedTrackOption.value = Math.floorMod(selectedTrackOption.value - 1, choices.size)
                    }
                } else if (controlSurface.value == VlcControlSurface.TIMELINE && seekPreviewMs.value != null) {
                    val length = safeDuration(mediaPlayer, durationMs)
                    // Up on the timeline with an active preview jumps it 60 s forward, with the
                    // same length cap as Right; the !! relies on the null check in the condition
                    // above.
                    val next = seekPreviewMs.value!! + 60_000L
                    seekPreviewMs.value = if (length > 0) next.coerceAtMost(length) else next
                } else {
                    // Otherwise Up toggles surfaces: from BUTTONS to TIMELINE, and from TIMELINE
                    // or any other surface to BUTTONS.
                    if (controlSurface.value == VlcControlSurface.BUTTONS) {
                        showControls(mediaPlayer, controlsVisible, controlSurface, seekPreviewMs, VlcControlSurface.TIMELINE)
                    } else {
                        showControls(mediaPlayer, controlsVisible, controlSurface, seekPreviewMs, VlcControlSurface.BUTTONS)
                    }
                }
                controlsVisible.value = true
                true
            }
            Key.DirectionDown -> {
                if (panel.value != VlcPanel.NONE) {
                    val choices = if (panel.value == VlcPanel.AUDIO) audioChoices.value else subtitleChoices.value
                    if (choices.isNotEmpty()) {
                        // Down cycles forward with wraparound: option 2 of 3 becomes 0.
                        selectedTrackOption.value = (selectedTrackOption.value + 1) % choices.size
                    }
                } else if (controlSurface.value == VlcControlSurface.TIMELINE) {
                    // Leaving the timeline clears the pending preview before switching to the
                    // buttons, so an uncommitted scrub target is discarded.
                    seekPreviewMs.value = null
                    showControls(mediaPlayer, controlsVisible, controlSurface, seekPreviewMs, VlcControlSurface.BUTTONS)
                } else {
                    showControls(mediaPlayer, controlsVisible, controlSurface, seekPreviewMs, VlcControlSurface.BUTTONS)
                }
                // Unlike the other direction keys, Down does not set controlsVisible directly.
                true
            }
            Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> {
                // Center, Enter and Play/Pause share one ladder. A shown error is dismissed and
                // playback resumed before any other case is considered.
                if (errorMessage.value != null) {
                    errorMessage.value = null
                    mediaPlayer.play()
                } else if (panel.value != VlcPanel.NONE) {
                    applyPanelChoice(panel, audioChoices, subtitleChoices, selectedTrackOption, mediaPlayer, controlsVisible, controlSurface, seekPreviewMs)
                } else if (controlSurface.value == VlcControlSurface.TIMELINE && seekPreviewMs.value != null) {
                    // A pending timeline preview is committed by seeking to it; the !! relies on
                    // the null check in the branch condition.
                    seekTo(item, mediaPlayer, durationMs, seekPreviewMs, positionMs, controlsVisible, controlSurface, seekPreviewMs.value!!)
                } else if (controlSurface.value == VlcControlSurface.BUTTONS) {
                    activateButton(mediaPlayer, selectedButton, item, durationMs, seekPreviewMs, positionMs, controlsVisible, controlSurface, audioChoices, subtitleChoices, panel, selectedTrackOption)
                } else if (mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                } else {
                    mediaPlayer.play()
                }
                controlsVisible.value = true
                true
            }
            else -> false
        }
    }
}
