/*
 * Phone playback: MobilePlaybackScreen keeps the queue index and a shared forceVlc flag, and
 * renders either the VLC screen or MobileExoPlayer for the current item, keyed by index so each
 * zap builds a fresh player with fresh state. MobileExoPlayer owns one ExoPlayer, a listener that
 * receives its UI states and retry counters, and effects that start playback, re-prepare after a
 * counted retry, save VOD progress and hide the controls. Back and the exit button go through
 * saveProgress, which finishes a VOD save before calling onExit.
 */
package com.velvilia.player.playback

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text
import com.velvilia.player.data.LibraryRepository
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The phone player: a live queue zaps between its channels, a movie or episode resumes where it
 * was left. An item ExoPlayer cannot play goes to the VLC player.
 */
@Composable
fun MobilePlaybackScreen(queue: PlaybackQueue, onExit: () -> Unit) {
    // The queue must hold at least one item, since coerceIn throws on an empty range; an
    // out-of-range start such as 7 in a five-item queue becomes 4.
    var index by remember { mutableIntStateOf(queue.index.coerceIn(queue.items.indices)) }
    // Held here rather than in the keyed player, so when MobileExoPlayer or its listener sets it,
    // this screen recomposes into the VLC branch for the same index.
    val forceVlc = remember { mutableStateOf(queue.forceVlc) }
    val item = queue.items[index]
    if (forceVlc.value) {
        // key(index) gives each item its own composition, so remembered state does not carry from
        // one item to the next.
        key(index) { VlcVodPlaybackScreen(item, onExit) }
        return
    }
    key(index) {
        // Zapping exists only for live queues with two or more items; steps are clamped, not
        // wrapped, so Anterior on the first channel stays on it. A new index changes the key,
        // which disposes this player and builds another.
        MobileExoPlayer(item, forceVlc, onZap = if (item.isLive && queue.items.size > 1) { step -> index = (index + step).coerceIn(queue.items.indices) } else null, onExit = onExit)
    }
}

/**
 * Plays one item on its own ExoPlayer; the player, its listener and all state are remembered for
 * this composition and handed to the DisposableEffect result when the key changes or the screen
 * leaves.
 */
@Composable
private fun MobileExoPlayer(item: PlaybackItem, forceVlc: androidx.compose.runtime.MutableState<Boolean>, onZap: ((Int) -> Unit)?, onExit: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val repository = remember { LibraryRepository(context) }
    // Starts from the cached config so the player can be built at once; the start effect swaps in
    // a refreshed one, which only retries and re-prepares read.
    val playbackConfig = remember { mutableStateOf(PlaybackRemoteConfigStore.cached(context)) }
    // Built once from the cached config, so its buffer sizes do not follow the later refresh.
    val player = remember { buildPlaybackPlayer(context, item, playbackConfig.value) }
    val isPlaying = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val controlsVisible = remember { mutableStateOf(true) }
    // These flags and counters are shared with the listener below; the two retry counters are what
    // the re-prepare effect watches.
    val hlsFallbackAttempted = remember { mutableStateOf(false) }
    val transcodeStartupRetry = remember { mutableIntStateOf(0) }
    val transcodeLiveRecoveryRetry = remember { mutableIntStateOf(0) }
    var positionMs by remember { mutableLongStateOf(0L) }
    // One listener per player, given the UI states and retry counters it may change; it is
    // attached in the disposable effect.
    val listener = remember {
        MobilePlaybackScreenMobilePlaybackScreenListenerClosure3x1x1(
            isPlaying, transcodeLiveRecoveryRetry, item, forceVlc, hlsFallbackAttempted, errorMessage,
            controlsVisible, player, playbackConfig, transcodeStartupRetry,
        )
    }
    // Leaving waits for the save, so the details it returns to offer the new resume point.
    val saveProgress: (() -> Unit) -> Unit = { then ->
        val duration = player.duration
        val position = player.currentPosition
        if (!item.isLive && duration > 0) {
            // Position and duration are read before launching, and NonCancellable keeps the save
            // going while the composition and its scope are torn down on exit; then runs only once
            // the save is done.
            scope.launch(NonCancellable) {
                repository.savePosition(item, position, duration)
                then()
            }
        } else {
            // Live items and an unknown duration, which ExoPlayer reports as the negative
            // C.TIME_UNSET, save nothing and continue at once.
            then()
        }
    }
    DisposableEffect(player) {
        // Requires an Activity context; the cast throws otherwise.
        val activity = context as Activity
        val window = activity.window
        // The current UI flags and orientation are captured before being changed and passed to the
        // object that disposes this effect.
        val previousUi = window.decorView.systemUiVisibility
        val previousOrientation = activity.requestedOrientation
        player.addListener(listener)
        // Forces landscape, following the sensor, while this player is shown.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        view.keepScreenOn = true
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The returned object is this effect's disposal, so everything it needs is passed in here.
        MobilePlaybackScreenMobilePlaybackScreenLambdaInlinedOnDisposeClosure34x0x1(
            item, player, listener, view, window, previousUi, activity, previousOrientation,
        )
    }
    LaunchedEffect(Unit) {
        // Every item that reaches this player is recorded in history, live or not.
        repository.record(item)
        // Live channels ignore saved positions; a movie or episode resumes at the repository's
        // stored position.
        val resumeAt = if (item.isLive) 0L else repository.position(item)
        player.setMediaItem(item.toMobileMediaItem(playbackConfig.value, useHlsFallback = false), resumeAt)
        player.prepare()
        player.play()
        // Refreshed only after play was requested, so fetching config never delays the picture;
        // the new value reaches retries and the re-prepare effect.
        playbackConfig.value = PlaybackRemoteConfigStore.refresh(context)
    }
    // The listener only counts a transcoder retry; the stream is prepared again here after a pause.
    LaunchedEffect(transcodeStartupRetry.intValue, transcodeLiveRecoveryRetry.intValue) {
        // Both counters start at zero, so the first run on entry does nothing.
        if (transcodeStartupRetry.intValue == 0 && transcodeLiveRecoveryRetry.intValue == 0) return@LaunchedEffect
        // A counter change during this wait restarts the effect, so back-to-back retries
        // re-prepare only once, 2 s after the last one.
        delay(2_000)
        // The HLS fallback flag picks the variant, and this overload starts from the default
        // position rather than the old one.
        player.setMediaItem(item.toMobileMediaItem(playbackConfig.value, useHlsFallback = hlsFallbackAttempted.value))
        player.prepare()
        player.play()
    }
    LaunchedEffect(Unit) {
        // One tick per second: the clock text updates on each tick, and a playing VOD is saved
        // every 10 ticks, about every 10 s.
        var ticks = 0
        while (true) {
            delay(1_000)
            positionMs = player.currentPosition
            if (++ticks % 10 == 0 && player.isPlaying) saveProgress {}
        }
    }
    // Restarted whenever visibility or playing changes, so the controls hide 4 s after the last
    // such change; the error is checked only when the effect starts.
    LaunchedEffect(controlsVisible.value, isPlaying.value) {
        if (controlsVisible.value && isPlaying.value && errorMessage.value == null) {
            delay(4_000)
            controlsVisible.value = false
        }
    }
    BackHandler { saveProgress(onExit) }
    // Tapping anywhere toggles the controls.
    Box(Modifier.fillMaxSize().background(Color.Black).clickable { controlsVisible.value = !controlsVisible.value }) {
        AndroidView(factory = { SurfaceView(it) }, modifier = Modifier.fillMaxSize(), update = { player.setVideoSurfaceView(it) })
        // An error keeps the panel on screen even when the controls were hidden.
        if (controlsVisible.value || errorMessage.value != null) {
            Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color(0xCC05070B)).padding(18.dp)) {
                Text(if (item.isLive) "EN VIVO" else "", color = PlayerMint, fontSize = 11.sp, fontWeight = FontWeight.Black)
                Text(item.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, maxLines = 1)
                if (item.isLive) Text(guideProgram(item, 0, true), color = PlayerMuted, fontSize = 13.sp, maxLines = 1)
                errorMessage.value?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 14.sp) }
                // Duration is clamped at zero because an unknown duration is negative.
                if (!item.isLive) Text("${formatClock(positionMs)} / ${formatClock(player.duration.coerceAtLeast(0))}", color = PlayerMuted, fontSize = 13.sp)
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    MobilePlayerButton("Salir") { saveProgress(onExit) }
                    if (onZap != null) MobilePlayerButton("Anterior") { onZap(-1) }
                    // Rewind stops at zero: from 12 s it lands on 0.
                    if (!item.isLive) MobilePlayerButton("-30 s") { player.seekTo((player.currentPosition - 30_000).coerceAtLeast(0)) }
                    MobilePlayerButton(if (isPlaying.value) "Pausa" else "Reproducir") {
                        // While an error is shown, the same button retries instead of toggling
                        // playback.
                        if (errorMessage.value != null) retry(player, item, playbackConfig.value, errorMessage) else if (player.isPlaying) player.pause() else player.play()
                    }
                    // Forward is clamped to the duration: at 1:29:50 of a 1:30:00 title it lands
                    // on 1:30:00.
                    if (!item.isLive) MobilePlayerButton("+30 s") { player.seekTo(clampVodSeekTarget(player.currentPosition + 30_000, player.duration)) }
                    if (onZap != null) MobilePlayerButton("Siguiente") { onZap(1) }
                }
            }
        }
    }
}

/**
 * Clears the error and reloads the same item at the current position with the given config, always
 * without the HLS fallback.
 */
private fun retry(player: ExoPlayer, item: PlaybackItem, config: PlaybackRemoteConfig, errorMessage: androidx.compose.runtime.MutableState<String?>) {
    errorMessage.value = null
    player.setMediaItem(item.toMobileMediaItem(config, useHlsFallback = false), player.currentPosition)
    player.prepare()
    player.play()
}

@Composable
private fun MobilePlayerButton(label: String, onClick: () -> Unit) {
    Text(
        label,
        Modifier.background(Color(0x33FFFFFF), RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
    )
}
