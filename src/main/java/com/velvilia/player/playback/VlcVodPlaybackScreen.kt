/*
 * Plays one item through LibVLC inside Compose, with a bottom strip (title, error, clock, Salir
 * and the VlcButton row) and a track panel on the right. All screen state lives in remembered
 * MutableState holders that VlcVodPlaybackScreen creates and passes by reference to the top-level
 * helpers, so a write in any helper recomposes the screen, and taps and the key handler share the
 * same helpers. A LaunchedEffect records the item, reads its saved position, installs the VLC
 * event listener, sets the media, attaches the layout and starts playback. The resume seek waits
 * for the first Playing event. Leaving goes through saveProgress, which stores the position and
 * only then calls onExit.
 */
package com.velvilia.player.playback

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.Text
import com.velvilia.player.BuildConfig
import com.velvilia.player.data.LibraryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * The VLC player for what ExoPlayer cannot play: the remote keys or the touch buttons drive the
 * same panels, timeline and buttons; it resumes and saves VOD positions like the other players.
 */
@Composable
fun VlcVodPlaybackScreen(item: PlaybackItem, onExit: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { LibraryRepository(context) }
    // One native LibVLC instance with 3000 ms network caching, remembered so recomposition never
    // builds a second one; the player below is built on it, and both are handed to the dispose
    // closure.
    val libVlc = remember { LibVLC(context, listOf("--network-caching=3000")) }
    val mediaPlayer = remember { MediaPlayer(libVlc) }
    val videoLayout = remember { VLCVideoLayout(context) }
    val panel = remember { mutableStateOf(VlcPanel.NONE) }
    val controlsVisible = remember { mutableStateOf(true) }
    // NONE means the strip shows with no row focused; closeOrExit and seekTo promote NONE to a
    // row, and showControls, openPanel and applyPanelChoice set the row directly.
    val controlSurface = remember { mutableStateOf(VlcControlSurface.NONE) }
    // A non-null value is a pending seek target that the clock shows as "Ir a …" instead of the
    // position; seekTo, closeOrExit, openPanel and applyPanelChoice clear it.
    val seekPreviewMs = remember { mutableStateOf<Long?>(null) }
    // Kept from LengthChanged and TimeChanged events, and used by safeDuration and saveProgress as
    // a fallback while the player itself reports no length or time.
    val durationMs = remember { mutableLongStateOf(0L) }
    val positionMs = remember { mutableLongStateOf(0L) }
    val audioChoices = remember { mutableStateOf(emptyList<VlcTrackChoice>()) }
    val subtitleChoices = remember { mutableStateOf(emptyList<VlcTrackChoice>()) }
    // Index into whichever choice list the open panel shows, not a VLC track id.
    val selectedTrackOption = remember { mutableStateOf(0) }
    val selectedButton = remember { mutableStateOf(VlcButton.PLAY_PAUSE) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Remembered once, so the handler keeps the same state objects for the whole screen; it
    // becomes the root Box's onKeyEvent.
    val keyHandler = remember {
        VlcVodPlaybackScreenVlcVodPlaybackScreenClosure9x1(
            mediaPlayer, item, onExit, panel, controlsVisible, controlSurface, seekPreviewMs, scope, durationMs,
            positionMs, repository, audioChoices, subtitleChoices, selectedTrackOption, selectedButton, errorMessage,
        )
    }
    // Keyed on the remembered player, so this runs once per screen. The context must be an
    // Activity for the cast. The UI visibility flags and orientation are captured before any
    // change, and on mobile builds the screen is kept on, the bars are hidden and landscape is
    // forced.
    DisposableEffect(mediaPlayer) {
        val activity = context as Activity
        val window = activity.window
        val previousUi = window.decorView.systemUiVisibility
        val previousOrientation = activity.requestedOrientation
        if (BuildConfig.IS_MOBILE) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        // The returned object is what runs on dispose; it receives the captured UI flags and
        // orientation together with the player, LibVLC and the progress state.
        VlcVodPlaybackScreenVlcVodPlaybackScreenLambdaInlinedOnDisposeClosure60x0x1(
            item, mediaPlayer, libVlc, window, previousUi, activity, previousOrientation, scope, durationMs, positionMs, repository,
        )
    }
    LaunchedEffect(Unit) {
        // runCatching keeps a failed focus request from ending the effect before playback is set
        // up.
        runCatching { focusRequester.requestFocus() }
        repository.record(item)
        // Live items never resume; a VOD item reads its stored position.
        val resumeAt = if (item.isLive) 0L else repository.position(item)
        // No seek is pending when there is nothing to resume. With resumeAt 0 the flag is true and
        // no seek happens. With resumeAt 125000 it is false, the first Playing event seeks to
        // 125000 and flips it, and later Playing events after a pause do not seek back.
        var resumed = resumeAt <= 0
        mediaPlayer.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Playing -> {
                    isPlaying.value = true
                    errorMessage.value = null
                    if (!resumed) {
                        resumed = true
                        mediaPlayer.time = resumeAt
                    }
                    // Refreshed on every Playing event, so the panels list the tracks of the
                    // loaded media.
                    refreshVlcTracks(mediaPlayer, audioChoices, subtitleChoices)
                }
                MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> isPlaying.value = false
                MediaPlayer.Event.LengthChanged -> durationMs.longValue = mediaPlayer.length
                MediaPlayer.Event.TimeChanged -> positionMs.longValue = mediaPlayer.time
                MediaPlayer.Event.EndReached -> {
                    isPlaying.value = false
                    // Uses the default no-op then, so the screen stays open after the end is
                    // saved.
                    saveProgress(mediaPlayer, item, scope, durationMs, positionMs, repository)
                }
                MediaPlayer.Event.EncounteredError -> {
                    isPlaying.value = false
                    errorMessage.value = "No se pudo reproducir esta señal."
                    // Forces the strip up; the error text keeps it visible even when
                    // controlsVisible is later turned off.
                    controlsVisible.value = true
                }
            }
        }
        // The listener is installed before the media is set and play is called, so the first
        // Playing event, which does the resume seek, is not missed.
        mediaPlayer.media = Media(libVlc, item.uri)
        // The picture goes to the layout shown below; the dispose closure detaches it.
        mediaPlayer.attachViews(videoLayout, null, false, false)
        mediaPlayer.play()
    }
    // The root takes the focus and all remote keys; a tap anywhere outside the buttons toggles the
    // strip.
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(focusRequester).onKeyEvent(keyHandler).focusable()
            .clickable { controlsVisible.value = !controlsVisible.value },
    ) {
        AndroidView(factory = { videoLayout }, modifier = Modifier.fillMaxSize())
        // An error shows the strip even while the controls are hidden.
        if (controlsVisible.value || errorMessage.value != null) {
            Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color(0xCC05070B)).padding(24.dp)) {
                Text("VLC", color = PlayerMint, fontSize = 11.sp, fontWeight = FontWeight.Black)
                Text(item.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 1)
                errorMessage.value?.let { Text("$it Pulsá OK para reintentar.", color = Color(0xFFFF6B6B), fontSize = 14.sp) }
                if (!item.isLive) {
                    val preview = seekPreviewMs.value
                    Text(
                        (if (preview != null) "Ir a ${formatClock(preview)}" else formatClock(positionMs.longValue)) + " / " + formatClock(durationMs.longValue),
                        color = if (controlSurface.value == VlcControlSurface.TIMELINE) PlayerMint else PlayerMuted,
                        fontSize = 13.sp,
                    )
                }
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Salir", Modifier.background(Color(0x33FFFFFF), RoundedCornerShape(10.dp)).clickable {
                        // Goes through closeOrExit like Back does, so a tap with a panel open only
                        // closes the panel.
                        closeOrExit(item, onExit, panel, mediaPlayer, controlsVisible, controlSurface, seekPreviewMs, scope, durationMs, positionMs, repository)
                    }.padding(horizontal = 14.dp, vertical = 8.dp), color = Color.White, fontWeight = FontWeight.Bold)
                    VlcButton.entries.forEach { button ->
                        val focused = controlSurface.value == VlcControlSurface.BUTTONS && selectedButton.value == button
                        Text(
                            if (button == VlcButton.PLAY_PAUSE && !isPlaying.value) "Reproducir" else button.label,
                            Modifier.background(if (focused) Color.White else Color(0x33FFFFFF), RoundedCornerShape(10.dp)).clickable {
                                // A tap does what OK does on that button.
                                selectedButton.value = button
                                activateButton(mediaPlayer, selectedButton, item, durationMs, seekPreviewMs, positionMs, controlsVisible, controlSurface, audioChoices, subtitleChoices, panel, selectedTrackOption)
                            }.padding(horizontal = 14.dp, vertical = 8.dp),
                            color = if (focused) PlayerNight else Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        if (panel.value != VlcPanel.NONE) {
            // The panel lists whichever choices match its type, as last built by refreshVlcTracks.
            val choices = if (panel.value == VlcPanel.AUDIO) audioChoices.value else subtitleChoices.value
            Column(Modifier.align(Alignment.CenterEnd).padding(28.dp).width(300.dp).background(Color(0xF00C1119), RoundedCornerShape(16.dp)).padding(16.dp)) {
                Text(if (panel.value == VlcPanel.AUDIO) "Audio" else "Subtítulos", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Black)
                if (choices.isEmpty()) Text("No hay pistas disponibles.", color = PlayerMuted, fontSize = 14.sp)
                choices.forEachIndexed { index, choice ->
                    val highlighted = index == selectedTrackOption.value
                    Text(
                        (if (choice.selected) "✓ " else "   ") + choice.label,
                        Modifier.fillMaxWidth().background(if (highlighted) Color.White else Color.Transparent, RoundedCornerShape(8.dp)).clickable {
                            // A tap first highlights its row, so applyPanelChoice applies that
                            // row.
                            selectedTrackOption.value = index
                            applyPanelChoice(panel, audioChoices, subtitleChoices, selectedTrackOption, mediaPlayer, controlsVisible, controlSurface, seekPreviewMs)
                        }.padding(8.dp),
                        color = if (highlighted) PlayerNight else Color.White,
                    )
                }
            }
        }
    }
}

/**
 * The audio list mirrors VLC's audio tracks and marks the one whose id equals audioTrack; a null
 * track array gives an empty list. The subtitle list always starts with a synthetic "Desactivados"
 * entry with id -1, and any VLC track with id -1 is dropped, so off appears once. Example: spu
 * tracks [-1, 3] with spuTrack 3 give [Desactivados(-1, unselected), track 3 (selected)].
 */
private fun refreshVlcTracks(mediaPlayer: MediaPlayer, audioChoices: MutableState<List<VlcTrackChoice>>, subtitleChoices: MutableState<List<VlcTrackChoice>>) {
    audioChoices.value = mediaPlayer.getAudioTracks().orEmpty().map { VlcTrackChoice(it.id, it.name, it.id == mediaPlayer.audioTrack) }
    subtitleChoices.value = listOf(VlcTrackChoice(-1, "Desactivados", mediaPlayer.spuTrack == -1)) +
        mediaPlayer.getSpuTracks().orEmpty().filter { it.id != -1 }.map { VlcTrackChoice(it.id, it.name, it.id == mediaPlayer.spuTrack) }
}

/** Back closes an open panel or a pending preview first, else saves and leaves. */
internal fun closeOrExit(
    item: PlaybackItem,
    onExit: () -> Unit,
    panel: MutableState<VlcPanel>,
    mediaPlayer: MediaPlayer,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<VlcControlSurface>,
    seekPreviewMs: MutableState<Long?>,
    scope: CoroutineScope,
    durationMs: MutableLongState,
    positionMs: MutableLongState,
    repository: LibraryRepository,
) {
    // Each call removes one layer in a fixed order. With a panel open and a preview pending, the
    // first call closes the panel, the second clears the preview and the third saves and leaves.
    when {
        panel.value != VlcPanel.NONE -> panel.value = VlcPanel.NONE
        seekPreviewMs.value != null -> seekPreviewMs.value = null
        else -> {
            // The return skips re-showing the controls; onExit runs only after the save, from
            // saveProgress.
            saveProgress(mediaPlayer, item, scope, durationMs, positionMs, repository, then = onExit)
            return
        }
    }
    // After a layer closes the strip shows, and the button row takes the focus if no row had it.
    controlsVisible.value = true
    if (controlSurface.value == VlcControlSurface.NONE) controlSurface.value = VlcControlSurface.BUTTONS
}

/** Opens a track panel with its current track highlighted. */
internal fun openPanel(
    mediaPlayer: MediaPlayer,
    audioChoices: MutableState<List<VlcTrackChoice>>,
    subtitleChoices: MutableState<List<VlcTrackChoice>>,
    panel: MutableState<VlcPanel>,
    selectedTrackOption: MutableState<Int>,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<VlcControlSurface>,
    seekPreviewMs: MutableState<Long?>,
    target: VlcPanel,
) {
    // Refreshing first makes the highlighted index match the tracks as they are now.
    refreshVlcTracks(mediaPlayer, audioChoices, subtitleChoices)
    panel.value = target
    val choices = if (target == VlcPanel.AUDIO) audioChoices.value else subtitleChoices.value
    // indexOfFirst gives -1 when nothing is marked, and that is raised to 0. An empty list also
    // gives 0, and applyPanelChoice then finds no choice.
    selectedTrackOption.value = choices.indexOfFirst { it.selected }.coerceAtLeast(0)
    seekPreviewMs.value = null
    controlSurface.value = VlcControlSurface.BUTTONS
    controlsVisible.value = true
}

/** Moves along the button row and stops at both ends. */
internal fun moveButton(selectedButton: MutableState<VlcButton>, delta: Int) {
    val buttons = VlcButton.entries
    // Clamped, not wrapped: from SUBTITLES (ordinal 4), +1 gives 5, which is clamped back to 4.
    selectedButton.value = buttons[(selectedButton.value.ordinal + delta).coerceIn(0, buttons.lastIndex)]
}

/** Seeks inside the known length and drops any pending preview. */
internal fun seekTo(
    item: PlaybackItem,
    mediaPlayer: MediaPlayer,
    durationMs: MutableLongState,
    seekPreviewMs: MutableState<Long?>,
    positionMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<VlcControlSurface>,
    targetMs: Long,
) {
    // Seeking is a no-op for live items.
    if (item.isLive) return
    // The requested target goes through clampVodSeekTarget together with the best length known.
    val target = clampVodSeekTarget(targetMs, safeDuration(mediaPlayer, durationMs))
    mediaPlayer.time = target
    // Set at once, so the clock shows the new time before the next TimeChanged event arrives.
    positionMs.longValue = target
    seekPreviewMs.value = null
    controlsVisible.value = true
    // Only a missing focus is set; a -30 s pressed from the button row keeps the focus on the
    // buttons.
    if (controlSurface.value == VlcControlSurface.NONE) controlSurface.value = VlcControlSurface.TIMELINE
}

/** The player's length once known, else the last one reported; 0 while unknown. */
internal fun safeDuration(mediaPlayer: MediaPlayer, durationMs: MutableLongState): Long =
    mediaPlayer.length.takeIf { it > 0 } ?: durationMs.longValue.coerceAtLeast(0)

/** Shows the controls focused on a row; the timeline starts its preview at the playing time. */
internal fun showControls(
    mediaPlayer: MediaPlayer,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<VlcControlSurface>,
    seekPreviewMs: MutableState<Long?>,
    surface: VlcControlSurface,
) {
    controlsVisible.value = true
    controlSurface.value = surface
    // The preview starts at the playing time, with a negative time read as 0; choosing the button
    // row drops any preview.
    seekPreviewMs.value = if (surface == VlcControlSurface.TIMELINE) mediaPlayer.time.coerceAtLeast(0) else null
}

/** Selects the highlighted track of the open panel and closes it. */
internal fun applyPanelChoice(
    panel: MutableState<VlcPanel>,
    audioChoices: MutableState<List<VlcTrackChoice>>,
    subtitleChoices: MutableState<List<VlcTrackChoice>>,
    selectedTrackOption: MutableState<Int>,
    mediaPlayer: MediaPlayer,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<VlcControlSurface>,
    seekPreviewMs: MutableState<Long?>,
) {
    val audio = panel.value == VlcPanel.AUDIO
    // getOrNull yields null for an empty list or a stale index; nothing is set then, but the panel
    // still closes.
    val choice = (if (audio) audioChoices.value else subtitleChoices.value).getOrNull(selectedTrackOption.value)
    if (choice != null) {
        // Choosing "Desactivados" sets spuTrack to -1.
        if (audio) mediaPlayer.audioTrack = choice.id else mediaPlayer.spuTrack = choice.id
    }
    // A second refresh makes the check marks follow the track VLC now reports.
    refreshVlcTracks(mediaPlayer, audioChoices, subtitleChoices)
    panel.value = VlcPanel.NONE
    seekPreviewMs.value = null
    controlSurface.value = VlcControlSurface.BUTTONS
    controlsVisible.value = true
}

/**
 * Runs the OK action of the selected button. REWIND and FORWARD seek 30 s from the player's own
 * time, e.g. 10000 ms minus 30000 passes -20000 into seekTo's clamp. PLAY_PAUSE decides by the
 * player's isPlaying rather than the screen state. AUDIO and SUBTITLES open their panel, and the
 * strip is always left visible.
 */
internal fun activateButton(
    mediaPlayer: MediaPlayer,
    selectedButton: MutableState<VlcButton>,
    item: PlaybackItem,
    durationMs: MutableLongState,
    seekPreviewMs: MutableState<Long?>,
    positionMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<VlcControlSurface>,
    audioChoices: MutableState<List<VlcTrackChoice>>,
    subtitleChoices: MutableState<List<VlcTrackChoice>>,
    panel: MutableState<VlcPanel>,
    selectedTrackOption: MutableState<Int>,
) {
    when (selectedButton.value) {
        VlcButton.PLAY_PAUSE -> if (mediaPlayer.isPlaying) mediaPlayer.pause() else mediaPlayer.play()
        VlcButton.REWIND -> seekTo(item, mediaPlayer, durationMs, seekPreviewMs, positionMs, controlsVisible, controlSurface, mediaPlayer.time - 30_000L)
        VlcButton.FORWARD -> seekTo(item, mediaPlayer, durationMs, seekPreviewMs, positionMs, controlsVisible, controlSurface, mediaPlayer.time + 30_000L)
        VlcButton.AUDIO -> openPanel(mediaPlayer, audioChoices, subtitleChoices, panel, selectedTrackOption, controlsVisible, controlSurface, seekPreviewMs, VlcPanel.AUDIO)
        VlcButton.SUBTITLES -> openPanel(mediaPlayer, audioChoices, subtitleChoices, panel, selectedTrackOption, controlsVisible, controlSurface, seekPreviewMs, VlcPanel.SUBTITLES)
    }
    controlsVisible.value = true
}

/** Saves the VOD position, then runs then; NonCancellable lets the save finish while the screen leaves. */
internal fun saveProgress(
    mediaPlayer: MediaPlayer,
    item: PlaybackItem,
    scope: CoroutineScope,
    durationMs: MutableLongState,
    positionMs: MutableLongState,
    repository: LibraryRepository,
    then: () -> Unit = {},
) {
    val duration = safeDuration(mediaPlayer, durationMs)
    // Live items and unknown lengths save nothing, but then still runs, so leaving never waits on
    // a save.
    if (item.isLive || duration <= 0) return then()
    // A zero time, as after a stop, falls back to the last reported one: time 0 with positionMs
    // 61000 saves 61000.
    val position = mediaPlayer.time.takeIf { it > 0 } ?: positionMs.longValue
    // The clock shows the same value that is saved.
    positionMs.longValue = position
    scope.launch(NonCancellable) {
        repository.savePosition(item, position, duration)
        // then runs in the coroutine after savePosition returns, so onExit follows the write.
        then()
    }
}
