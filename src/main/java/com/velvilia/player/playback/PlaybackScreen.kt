/*
 * TV playback: PlaybackScreen remembers the player state as Compose state and shares it with a
 * listener object, a key handler object and top-level functions such as play, seekVodTo and
 * handlePlaybackError, which mutate the same states. Requests travel as counters: bumping
 * reconnectRequest or liveEdgeRecoveryRequest reruns an effect that acts on the player, and
 * setting vlcQueue hands the queue to onMoveToVlc. A half-second loop feeds the timeline, saves
 * VOD progress and reconnects frozen live video. The listeners are attached before the start
 * effect first plays, and play starts each item, resetting per-start budgets unless it is
 * reconnecting.
 */
package com.velvilia.player.playback

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.view.SurfaceView
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import androidx.tv.material3.Text
import com.velvilia.player.data.LibraryRepository
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The TV player: ExoPlayer driven by the remote, with a live guide for channel queues and a
 * timeline with track panels for movies and episodes.
 */
@Composable
fun PlaybackScreen(
    queue: PlaybackQueue,
    livePreviewHandoff: LivePreviewHandoff?,
    onMoveToVlc: (PlaybackQueue) -> Unit,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Used to launch progress saves; it ends with this composition, which is why the saves run
    // NonCancellable.
    val scope = rememberCoroutineScope()
    val repository = remember { LibraryRepository(context) }
    // Clamped into the queue; an empty queue makes coerceIn throw.
    val startIndex = queue.index.coerceIn(queue.items.indices)
    // Nullable, and every reader falls back to PlaybackRemoteConfig.DEFAULT; the start effect
    // replaces the cached value with a refreshed one once playback has begun.
    val remotePlaybackConfig = remember { mutableStateOf<PlaybackRemoteConfig?>(PlaybackRemoteConfigStore.cached(context)) }
    // A focused live card may already be playing this channel muted; adopting it skips a second tune.
    val adopted = remember { livePreviewHandoff?.takeFor(queue.items[startIndex]) }
    // A player is built only when no preview was adopted; its buffers come from the cached config
    // and the first item, so later items in the queue play with that item's buffer sizes.
    val exoPlayer = remember { adopted ?: buildPlaybackPlayer(context, queue.items[startIndex], remotePlaybackConfig.value ?: PlaybackRemoteConfig.DEFAULT) }

    val isPlaying = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // True while a reconnect is pending or running; it shows the reconnecting notice.
    val reconnecting = remember { mutableStateOf(false) }
    // Only STATE_BUFFERING is rendered, as the loading text; an adopted player seeds it with its
    // own state.
    val playbackState = remember { mutableIntStateOf(Player.STATE_IDLE) }
    val durationMs = remember { mutableLongStateOf(0L) }
    val positionMs = remember { mutableLongStateOf(0L) }
    // Index of the item actually playing; play moves it, and the history effect is keyed on it.
    val currentIndex = remember { mutableIntStateOf(startIndex) }
    val reconnectReason = remember { mutableStateOf<String?>(null) }
    // This counter and liveEdgeRecoveryRequest act as requests: each increment reruns the matching
    // effect, and the initial zero is ignored.
    val reconnectRequest = remember { mutableIntStateOf(0) }
    val audioChoices = remember { mutableStateOf(emptyList<TrackChoice>()) }
    val subtitleChoices = remember { mutableStateOf(emptyList<TrackChoice>()) }
    val vlcQueue = remember { mutableStateOf<PlaybackQueue?>(null) }
    val liveEdgeRecoveryRequest = remember { mutableIntStateOf(0) }
    // Live reconnects used since the last fresh start; MAX_LIVE_RETRIES caps it, and it also
    // stretches the reconnect delay.
    val retryAttempts = remember { mutableIntStateOf(0) }
    // Set when a live stream is retried as HLS; reconnects keep it, so the fallback runs at most
    // once per fresh start.
    val liveHlsFallbackAttempted = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(false) }
    // Either smart or remux; remux is entered after a container parse error and stays until a
    // different item starts.
    val vodProxyMode = remember { mutableStateOf(PROXY_SMART) }
    // The last position seen while a VOD was actually playing, or the target of a start or seek;
    // reconnects and remux restarts resume from it.
    val lastStableVodPositionMs = remember { mutableLongStateOf(0L) }
    // Written from the frame metadata listener, which Media3 calls on its playback thread, hence
    // atomics rather than Compose state.
    val lastVideoFrameRealtimeMs = remember { AtomicLong(0L) }
    val lastRenderedVideoPositionMs = remember { AtomicLong(0L) }
    // Watchdog reconnects since the last fresh start; the loop allows at most 3.
    val watchdogReconnects = remember { mutableIntStateOf(0) }
    // Cursor row in the live guide, kept apart from the playing index.
    val guideIndex = remember { mutableIntStateOf(startIndex) }
    // Guide time shift in 30-minute steps, with 0 meaning now.
    val guideTimeOffset = remember { mutableIntStateOf(0) }
    val liveGuideVisible = remember { mutableStateOf(false) }
    // Target shown while scrubbing the timeline before the seek is applied; null when no preview
    // is pending.
    val seekPreviewMs = remember { mutableStateOf<Long?>(null) }
    val vodPanel = remember { mutableStateOf(VodPanel.NONE) }
    // Bumped on every play call, reconnects included.
    val playbackGeneration = remember { mutableIntStateOf(0) }
    // Which control row holds the remote's focus; null when none does.
    val controlSurface = remember { mutableStateOf<ControlSurface?>(null) }
    // Cursor within the open audio or subtitle list.
    val selectedTrackOption = remember { mutableIntStateOf(0) }
    val selectedButton = remember { mutableStateOf(PlayerButton.PLAY_PAUSE) }
    // The Box must hold focus to receive the remote's key events.
    val focusRequester = remember { FocusRequester() }

    // Built once with the states and scope it may change, and attached to the player in the
    // disposable effect below.
    val listener = remember {
        PlaybackListener(
            isPlaying, errorMessage, reconnecting, exoPlayer, queue, playbackState, durationMs, currentIndex,
            reconnectReason, reconnectRequest, scope, repository, audioChoices, subtitleChoices, vlcQueue,
            liveEdgeRecoveryRequest, retryAttempts, liveHlsFallbackAttempted, controlsVisible, remotePlaybackConfig,
            vodProxyMode, lastStableVodPositionMs, lastVideoFrameRealtimeMs, lastRenderedVideoPositionMs,
            watchdogReconnects, guideIndex, seekPreviewMs, vodPanel, playbackGeneration, controlSurface,
        )
    }
    // The handler passed to onKeyEvent, built once with the states, callbacks and scope that
    // remote keys act on.
    val keyHandler = remember {
        PlaybackScreenPlaybackScreenClosure15x1(
            queue, exoPlayer, currentIndex, liveGuideVisible, guideIndex, lastVideoFrameRealtimeMs,
            lastRenderedVideoPositionMs, retryAttempts, watchdogReconnects, liveHlsFallbackAttempted, vodProxyMode,
            errorMessage, reconnecting, seekPreviewMs, vodPanel, playbackGeneration, controlSurface,
            lastStableVodPositionMs, remotePlaybackConfig, controlsVisible, guideTimeOffset, onExit, scope, repository,
            audioChoices, subtitleChoices, selectedTrackOption, durationMs, selectedButton, positionMs,
        )
    }
    // Records the wall-clock time and media position of the latest rendered frame; the watchdog
    // compares that time with now.
    val videoFrameListener = remember {
        VideoFrameMetadataListener { presentationTimeUs, _, _, _ ->
            lastVideoFrameRealtimeMs.set(SystemClock.elapsedRealtime())
            // Presentation time is in microseconds: 12_345_678 µs becomes 12_345 ms.
            lastRenderedVideoPositionMs.set(presentationTimeUs / 1000)
        }
    }
    // Shorthand for play with this screen's states: the target index, whether this is a reconnect,
    // and an optional VOD start position.
    val startAt: (Int, Boolean, Long?) -> Unit = { target, reconnect, startMs ->
        play(
            playbackQueue = queue, lastVideoFrameRealtimeMs = lastVideoFrameRealtimeMs,
            lastRenderedVideoPositionMs = lastRenderedVideoPositionMs, exoPlayer = exoPlayer,
            retryAttempts = retryAttempts, watchdogReconnects = watchdogReconnects,
            liveHlsFallbackAttempted = liveHlsFallbackAttempted, currentIndex = currentIndex,
            vodProxyMode = vodProxyMode, guideIndex = guideIndex, errorMessage = errorMessage,
            reconnecting = reconnecting, seekPreviewMs = seekPreviewMs, vodPanel = vodPanel,
            playbackGeneration = playbackGeneration, controlSurface = controlSurface,
            lastStableVodPositionMs = lastStableVodPositionMs, remotePlaybackConfig = remotePlaybackConfig,
            controlsVisible = controlsVisible, targetIndex = target, isReconnect = reconnect, targetStartPositionMs = startMs,
        )
    }
    // Attached before the start effect runs, so the first events and frames are seen; the returned
    // object receives everything it must detach, plus the current index.
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(listener)
        exoPlayer.setVideoFrameMetadataListener(videoFrameListener)
        PlayerReleaseDisposable(queue, exoPlayer, videoFrameListener, listener, currentIndex)
    }
    DisposableEffect(view) {
        // A nullable cast: a context that is not an Activity only skips the window flag.
        val window = (context as? Activity)?.window
        view.keepScreenOn = true
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(view, window)
    }
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        if (adopted != null) {
            // The adopted preview already plays this channel; only the screen state catches up.
            isPlaying.value = adopted.isPlaying
            playbackState.intValue = adopted.playbackState
        } else {
            val item = queue.items[startIndex]
            // A VOD resumes from its stored position only when that is above zero; live channels
            // start from the default position.
            startAt(startIndex, false, if (item.isLive) null else repository.position(item).takeIf { it > 0 })
        }
        // Refreshed after playback is requested, so startup is not delayed; only later starts and
        // fallbacks read the new value.
        remotePlaybackConfig.value = PlaybackRemoteConfigStore.refresh(context)
    }
    // Each channel or episode that starts goes to the history the home rows read.
    LaunchedEffect(currentIndex.intValue) {
        // Also runs on entry with the start index, so the first item is recorded; getOrNull keeps
        // an out-of-range index from throwing.
        queue.items.getOrNull(currentIndex.intValue)?.let { repository.record(it) }
    }
    // Reconnects wait longer after each attempt, so a dead stream is not hammered.
    LaunchedEffect(reconnectRequest.intValue) {
        if (reconnectRequest.intValue == 0) return@LaunchedEffect
        // The delay grows with the attempt count, clamped to 1..4: attempt 1 waits 1.5 s, attempt
        // 2 waits 3 s and attempt 3 waits 4.5 s, while a watchdog request with no live retries
        // still waits 1.5 s.
        delay(1_500L * retryAttempts.intValue.coerceIn(1, 4))
        // Restarts the same index as a reconnect, keeping the budgets; the stable position is
        // passed only when positive, and play uses it only for a VOD.
        startAt(currentIndex.intValue, true, lastStableVodPositionMs.longValue.takeIf { it > 0 })
    }
    LaunchedEffect(liveEdgeRecoveryRequest.intValue) {
        if (liveEdgeRecoveryRequest.intValue == 0) return@LaunchedEffect
        // Jumps back to the live edge and re-prepares the stalled stream without rebuilding the
        // media item.
        exoPlayer.seekToDefaultPosition()
        exoPlayer.prepare()
        exoPlayer.play()
    }
    LaunchedEffect(vlcQueue.value) {
        // Null on entry, so only a real handoff calls onMoveToVlc.
        vlcQueue.value?.let(onMoveToVlc)
    }
    // Position ticks feed the timeline; VOD progress is saved every 15 s while it plays, and a live
    // channel whose video stopped rendering is reconnected.
    LaunchedEffect(Unit) {
        // Each tick is 500 ms, so 30 ticks make the 15 s save interval.
        var ticks = 0
        while (true) {
            delay(500)
            positionMs.longValue = exoPlayer.currentPosition
            val item = queue.items[currentIndex.intValue]
            // Updated only while actually playing, so buffering or an error does not move the
            // resume point.
            if (!item.isLive && exoPlayer.isPlaying) lastStableVodPositionMs.longValue = exoPlayer.currentPosition
            if (++ticks % 30 == 0 && !item.isLive && exoPlayer.isPlaying) {
                saveCurrentProgress(queue, exoPlayer, scope, currentIndex, repository)
            }
            // No rendered frame for more than 12 s counts as frozen: with the last frame at
            // 100_000 ms of elapsed time and now at 112_500, the gap of 12_500 exceeds 12_000.
            val frozen = SystemClock.elapsedRealtime() - lastVideoFrameRealtimeMs.get() > WATCHDOG_MS
            // Checked only for playing live channels that have a video format, so audio-only
            // streams never trip it, and at most 3 times per fresh start.
            if (item.isLive && exoPlayer.isPlaying && exoPlayer.videoFormat != null && frozen && watchdogReconnects.intValue < 3) {
                watchdogReconnects.intValue++
                reconnectReason.value = "watchdog"
                // Goes through the reconnect effect and its delay; the frame clock is then reset,
                // so the next check waits a full window.
                reconnectRequest.intValue++
                lastVideoFrameRealtimeMs.set(SystemClock.elapsedRealtime())
            }
        }
    }
    // Controls hide after a while unless a panel, a preview or the guide holds them.
    LaunchedEffect(controlsVisible.value, controlSurface.value, seekPreviewMs.value, selectedButton.value, errorMessage.value) {
        // There is nothing to hide while hidden, and an error keeps the controls up.
        if (!controlsVisible.value || errorMessage.value != null) return@LaunchedEffect
        // Any change to the effect's keys restarts the 6 s wait.
        delay(6_000)
        // vodPanel is not a key but is read after the wait, so an open track panel keeps the
        // controls on screen.
        if (vodPanel.value == VodPanel.NONE && seekPreviewMs.value == null) {
            controlsVisible.value = false
            controlSurface.value = null
        }
    }

    // The guide leaves Back to the system, which closes the guide before the player.
    BackHandler(enabled = liveGuideVisible.value) { liveGuideVisible.value = false }

    // The item behind the overlay and the guide key check, following currentIndex.
    val item = queue.items[currentIndex.intValue]
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                // The remote's guide key opens the live guide on the playing channel.
                if (event.type == KeyEventType.KeyDown && item.isLive && !liveGuideVisible.value &&
                    (event.key == Key.Guide || event.key == Key.Info)
                ) {
                    // The guide cursor starts on the playing channel at the current time slot.
                    guideIndex.intValue = currentIndex.intValue
                    guideTimeOffset.intValue = 0
                    liveGuideVisible.value = true
                    // Consumed, so the key handler does not also see this key.
                    true
                } else {
                    // Every other key goes on to onKeyEvent.
                    false
                }
            }
            .onKeyEvent(keyHandler)
            .focusable(),
    ) {
        // update attaches the SurfaceView to the player once the view exists.
        AndroidView(
            factory = { SurfaceView(it) },
            modifier = Modifier.fillMaxSize(),
            update = { exoPlayer.setVideoSurfaceView(it) },
        )
        if (controlsVisible.value || errorMessage.value != null) {
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Color(0xCC05070B))
                    .padding(horizontal = 48.dp, vertical = 28.dp),
            ) {
                Text(if (item.isLive) "EN VIVO" else if (item.type == PlaybackType.EPISODE) "EPISODIO" else "PELÍCULA", color = PlayerMint, fontSize = 12.sp, fontWeight = FontWeight.Black)
                Text(item.title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black, maxLines = 1)
                if (item.isLive) Text(guideProgram(item, 0, true), color = PlayerMuted, fontSize = 14.sp, maxLines = 1)
                // Only one status line shows, with an error taking precedence over reconnecting,
                // and reconnecting over buffering.
                when {
                    errorMessage.value != null -> Text("${errorMessage.value} Pulsá OK para reintentar.", color = Color(0xFFFF6B6B), fontSize = 15.sp)
                    reconnecting.value -> Text("Reconectando señal...", color = PlayerMuted, fontSize = 14.sp)
                    playbackState.intValue == Player.STATE_BUFFERING -> Text("Cargando...", color = PlayerMuted, fontSize = 14.sp)
                }
                Spacer(Modifier.height(12.dp))
                if (!item.isLive) {
                    // The timeline grows thicker while it holds the remote's focus.
                    VodTimeline(positionMs.longValue, durationMs.longValue, seekPreviewMs.value, controlSurface.value == ControlSurface.TIMELINE)
                    Spacer(Modifier.height(12.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    playerButtons(item).forEach { button ->
                        val focused = controlSurface.value == ControlSurface.BUTTONS && selectedButton.value == button
                        // PLAY_PAUSE reads Reproducir while paused and shows its own label
                        // otherwise.
                        val label = if (button == PlayerButton.PLAY_PAUSE && !isPlaying.value) "Reproducir" else button.label
                        Text(
                            label,
                            Modifier.background(if (focused) Color.White else Color(0x33FFFFFF), RoundedCornerShape(10.dp))
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            color = if (focused) PlayerNight else Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        if (vodPanel.value != VodPanel.NONE) {
            // The same panel renders either the audio or the subtitle choices.
            val choices = if (vodPanel.value == VodPanel.AUDIO) audioChoices.value else subtitleChoices.value
            Column(
                Modifier.align(Alignment.CenterEnd).padding(32.dp).width(320.dp)
                    .background(Color(0xF00C1119), RoundedCornerShape(16.dp)).padding(18.dp),
            ) {
                Text(if (vodPanel.value == VodPanel.AUDIO) "Audio" else "Subtítulos", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                if (choices.isEmpty()) Text("No hay pistas disponibles.", color = PlayerMuted, fontSize = 14.sp)
                // A check marks the track in use, while the white row is the remote's cursor, and
                // the two may differ.
                choices.forEachIndexed { index, choice ->
                    Text(
                        (if (choice.selected) "✓ " else "   ") + choice.label,
                        Modifier.fillMaxWidth().background(if (index == selectedTrackOption.intValue) Color.White else Color.Transparent, RoundedCornerShape(8.dp)).padding(8.dp),
                        color = if (index == selectedTrackOption.intValue) PlayerNight else Color.White,
                    )
                }
            }
        }
        if (liveGuideVisible.value) {
            val guideState = rememberLazyListState()
            // Keeps the guide cursor scrolled into view as it moves.
            LaunchedEffect(guideIndex.intValue) { guideState.animateScrollToItem(guideIndex.intValue) }
            Column(Modifier.fillMaxSize().background(Color(0xF005070B)).padding(36.dp)) {
                Text("Guía en vivo", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
                // The offset counts 30-minute steps, so an offset of 2 reads En 60 min.
                Text(if (guideTimeOffset.intValue == 0) "Ahora" else "En ${guideTimeOffset.intValue * 30} min", color = PlayerMint, fontSize = 14.sp)
                Spacer(Modifier.height(14.dp))
                val content = LiveGuideItemContent(queue.items, guideIndex.intValue, currentIndex.intValue, guideTimeOffset.intValue)
                LazyColumn(state = guideState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One row per queue item, all drawn by the same content builder.
                    items(queue.items.size) { index -> content(this, index) }
                }
            }
        }
    }
}

/**
 * The bar fill is the pending preview target, or else the position, divided by the duration and
 * clamped to 0..1: 1_800_000 of 5_400_000 fills a third, and an unknown duration fills nothing.
 */
@Composable
private fun VodTimeline(positionMs: Long, durationMs: Long, previewMs: Long?, focused: Boolean) {
    val shown = previewMs ?: positionMs
    val fraction = if (durationMs > 0) (shown.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    Column {
        Box(Modifier.fillMaxWidth().height(if (focused) 8.dp else 5.dp).background(Color(0x44FFFFFF), RoundedCornerShape(4.dp))) {
            Box(Modifier.fillMaxWidth(fraction).height(if (focused) 8.dp else 5.dp).background(PlayerMint, RoundedCornerShape(4.dp)))
        }
        Text(
            (if (previewMs != null) "Ir a ${formatClock(previewMs)}" else formatClock(positionMs)) + " / " + formatClock(durationMs),
            color = if (previewMs != null) PlayerMint else PlayerMuted,
            fontSize = 13.sp,
        )
    }
}

/**
 * Clamps negative input, such as an unknown duration, to zero, then uses H:MM:SS from one hour up
 * and MM:SS below: 3_725_000 ms gives 1:02:05 and 65_000 ms gives 01:05.
 */
internal fun formatClock(ms: Long): String {
    val seconds = ms.coerceAtLeast(0) / 1000
    return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60) else "%02d:%02d".format(seconds / 60, seconds % 60)
}

/** Live channels only pause; movies and episodes also seek and pick tracks. */
internal fun playerButtons(item: PlaybackItem): List<PlayerButton> =
    if (item.isLive) listOf(PlayerButton.PLAY_PAUSE) else PlayerButton.entries

/**
 * Buffers follow the playback config: live channels keep a deep buffer, wider for transcoded ones,
 * while movies start quickly.
 */
internal fun buildPlaybackPlayer(context: Context, item: PlaybackItem, config: PlaybackRemoteConfig): ExoPlayer {
    // Live buffers depend on whether the item is transcoded, while movies and episodes use
    // PlaybackBufferConfig.vod() whatever the config says.
    val loadControl = DefaultLoadControl.Builder().apply {
        if (item.isLive) {
            val buffer = if (item.isUrbeTranscoded) config.transcodedLiveBuffer else config.directLiveBuffer
            setBufferDurationsMs(buffer.minBufferMs, buffer.maxBufferMs, buffer.bufferForPlaybackMs, buffer.bufferForRebufferMs)
        } else {
            val buffer = PlaybackBufferConfig.vod()
            setBufferDurationsMs(buffer.minBufferMs, buffer.maxBufferMs, buffer.bufferForPlaybackMs, buffer.bufferForRebufferMs)
        }
    }.build()
    return ExoPlayer.Builder(context.applicationContext).setLoadControl(loadControl).build()
}

/**
 * The two values vodProxyMode takes.
 */
private const val PROXY_SMART = "smart"
private const val PROXY_REMUX = "remux"
/**
 * Frame silence longer than this on a playing live channel counts as frozen.
 */
private const val WATCHDOG_MS = 12_000L

/** Movies behind the panel's smart proxy that fail to parse are fetched remuxed instead. */
private fun PlaybackItem.withProxyMode(mode: String): PlaybackItem =
    if (mode == PROXY_REMUX && uri.toString().contains("/proxy/vod/smart/")) {
        // Only that path segment changes, so .../proxy/vod/smart/42.mkv becomes
        // .../proxy/vod/remux/42.mkv.
        copy(uri = Uri.parse(uri.toString().replace("/proxy/vod/smart/", "/proxy/vod/remux/")))
    } else {
        // Other modes and URLs without the smart segment keep the item as it is.
        this
    }

/**
 * Starts the queue item at targetIndex. A reconnect keeps the retry budgets and the HLS fallback;
 * a fresh start (a channel change, the guide, a retry from the error) resets them.
 */
internal fun play(
    playbackQueue: PlaybackQueue,
    lastVideoFrameRealtimeMs: AtomicLong,
    lastRenderedVideoPositionMs: AtomicLong,
    exoPlayer: ExoPlayer,
    retryAttempts: MutableIntState,
    watchdogReconnects: MutableIntState,
    liveHlsFallbackAttempted: MutableState<Boolean>,
    currentIndex: MutableIntState,
    vodProxyMode: MutableState<String>,
    guideIndex: MutableIntState,
    errorMessage: MutableState<String?>,
    reconnecting: MutableState<Boolean>,
    seekPreviewMs: MutableState<Long?>,
    vodPanel: MutableState<VodPanel>,
    playbackGeneration: MutableIntState,
    controlSurface: MutableState<ControlSurface?>,
    lastStableVodPositionMs: MutableLongState,
    remotePlaybackConfig: MutableState<PlaybackRemoteConfig?>,
    controlsVisible: MutableState<Boolean>,
    targetIndex: Int,
    isReconnect: Boolean = false,
    targetStartPositionMs: Long? = null,
) {
    // An out-of-range target, such as 9 in a five-item queue, plays the last item.
    val index = targetIndex.coerceIn(playbackQueue.items.indices)
    val previous = playbackQueue.items.getOrNull(currentIndex.intValue)
    // Compared with the index before it is overwritten, so only leaving an item, and not
    // reconnecting to it, reaches TranscodeStopper.
    if (previous != null && index != currentIndex.intValue) TranscodeStopper.stopIfNeeded(previous)
    // A fresh start gives the new item full budgets, while reconnects keep counting, which is what
    // stops retries from going on forever.
    if (!isReconnect) {
        retryAttempts.intValue = 0
        watchdogReconnects.intValue = 0
        liveHlsFallbackAttempted.value = false
        // Remux mode survives a fresh retry of the same item and resets only for a different one.
        if (index != currentIndex.intValue) vodProxyMode.value = PROXY_SMART
    }
    currentIndex.intValue = index
    // The guide cursor jumps to whatever now plays.
    guideIndex.intValue = index
    errorMessage.value = null
    reconnecting.value = isReconnect
    seekPreviewMs.value = null
    vodPanel.value = VodPanel.NONE
    controlSurface.value = null
    // A reconnect keeps its notice on screen; a fresh start leaves the picture clear until a key.
    controlsVisible.value = isReconnect
    // Bumped on every start, reconnects included.
    playbackGeneration.intValue++
    lastVideoFrameRealtimeMs.set(SystemClock.elapsedRealtime())
    // With the frame clock just set to now, the watchdog gives the new stream a full 12 s before
    // it can count as frozen.
    lastRenderedVideoPositionMs.set(0L)
    val item = playbackQueue.items[index].withProxyMode(vodProxyMode.value)
    // The HLS variant is chosen only for a live item whose fallback flag is set.
    val mediaItem = item.toMobileMediaItem(
        remotePlaybackConfig.value ?: PlaybackRemoteConfig.DEFAULT,
        useHlsFallback = item.isLive && liveHlsFallbackAttempted.value,
    )
    // Live items and non-positive positions start at the default position.
    val start = targetStartPositionMs?.takeIf { !item.isLive && it > 0 }
    if (start != null) {
        // Seeding the stable position means a reconnect before the first tick still resumes here.
        lastStableVodPositionMs.longValue = start
        exoPlayer.setMediaItem(mediaItem, start)
    } else {
        exoPlayer.setMediaItem(mediaItem)
    }
    exoPlayer.prepare()
    exoPlayer.play()
}

/** Shows the controls with the focus on one row; the timeline starts its preview at the position. */
internal fun showVodControls(
    exoPlayer: ExoPlayer,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<ControlSurface?>,
    seekPreviewMs: MutableState<Long?>,
    surface: ControlSurface,
) {
    controlsVisible.value = true
    controlSurface.value = surface
    // The preview starts at the playing position, and other rows drop any pending preview.
    seekPreviewMs.value = if (surface == ControlSurface.TIMELINE) exoPlayer.currentPosition.coerceAtLeast(0) else null
}

/** Moves along the row and stops at both ends. */
internal fun moveSelectedButton(
    playbackQueue: PlaybackQueue,
    currentIndex: MutableIntState,
    selectedButton: MutableState<PlayerButton>,
    delta: Int,
) {
    val buttons = playerButtons(playbackQueue.items[currentIndex.intValue])
    // A remembered button missing from this item's row, where indexOf gives -1, counts as the
    // first one.
    val at = buttons.indexOf(selectedButton.value).coerceAtLeast(0)
    // Clamped, not wrapped; a live row has a single button, so every move stays on it.
    selectedButton.value = buttons[(at + delta).coerceIn(0, buttons.lastIndex)]
}

/** Keeps a seek inside the title; an unknown duration only stops it at zero. */
internal fun clampVodSeekTarget(targetMs: Long, durationMs: Long): Long =
    if (durationMs > 0) targetMs.coerceIn(0, durationMs) else targetMs.coerceAtLeast(0)

/**
 * Seeks the playing title; a player that stopped on an error is prepared again at the target.
 */
internal fun seekVodTo(
    playbackQueue: PlaybackQueue,
    exoPlayer: ExoPlayer,
    currentIndex: MutableIntState,
    durationMs: MutableLongState,
    lastStableVodPositionMs: MutableLongState,
    positionMs: MutableLongState,
    reconnecting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    seekPreviewMs: MutableState<Long?>,
    controlSurface: MutableState<ControlSurface?>,
    remotePlaybackConfig: MutableState<PlaybackRemoteConfig?>,
    vodProxyMode: MutableState<String>,
    targetMs: Long,
) {
    // The target is clamped to a known duration, so 95 min on a 90 min title becomes 90 min.
    val target = clampVodSeekTarget(targetMs, durationMs.longValue)
    // Position and stable point jump to the target at once, so the timeline and any reconnect use
    // it before the player catches up.
    positionMs.longValue = target
    lastStableVodPositionMs.longValue = target
    seekPreviewMs.value = null
    // A seek made with no row focused leaves the focus on the timeline.
    if (controlSurface.value == null) controlSurface.value = ControlSurface.TIMELINE
    // An idle player, as after an error, cannot simply seek, so the item is loaded again at the
    // target, in the current proxy mode and without HLS.
    if (exoPlayer.playbackState == Player.STATE_IDLE) {
        val item = playbackQueue.items[currentIndex.intValue].withProxyMode(vodProxyMode.value)
        errorMessage.value = null
        reconnecting.value = true
        exoPlayer.setMediaItem(item.toMobileMediaItem(remotePlaybackConfig.value ?: PlaybackRemoteConfig.DEFAULT, false), target)
        exoPlayer.prepare()
        exoPlayer.play()
    } else {
        // A prepared player only seeks.
        exoPlayer.seekTo(target)
    }
}

/** A choice without a group turns that track type off. */
internal fun applyTrackChoice(
    exoPlayer: ExoPlayer,
    vodPanel: MutableState<VodPanel>,
    controlsVisible: MutableState<Boolean>,
    choice: TrackChoice,
    trackType: Int,
) {
    // Edits start from the current parameters, so settings for other track types are kept.
    val parameters = exoPlayer.trackSelectionParameters.buildUpon()
    val group = choice.group
    if (group == null) {
        // The Desactivados entry has no group, so choosing it disables the whole track type.
        parameters.setTrackTypeDisabled(trackType, true)
    } else {
        // Re-enables the type and pins the chosen track of that group, replacing any earlier
        // override for the type.
        parameters.setTrackTypeDisabled(trackType, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, choice.trackIndex))
    }
    exoPlayer.trackSelectionParameters = parameters.build()
    // Closes the panel but keeps the controls shown.
    vodPanel.value = VodPanel.NONE
    controlsVisible.value = true
}

/**
 * Runs the focused button: play or pause, a 30 s seek either way, or opening the audio or subtitle
 * panel with its cursor on the track in use; the controls stay visible afterwards.
 */
internal fun activateSelectedButton(
    playbackQueue: PlaybackQueue,
    exoPlayer: ExoPlayer,
    currentIndex: MutableIntState,
    selectedButton: MutableState<PlayerButton>,
    vodPanel: MutableState<VodPanel>,
    audioChoices: MutableState<List<TrackChoice>>,
    selectedTrackOption: MutableIntState,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<ControlSurface?>,
    durationMs: MutableLongState,
    lastStableVodPositionMs: MutableLongState,
    positionMs: MutableLongState,
    reconnecting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    seekPreviewMs: MutableState<Long?>,
    remotePlaybackConfig: MutableState<PlaybackRemoteConfig?>,
    vodProxyMode: MutableState<String>,
    subtitleChoices: MutableState<List<TrackChoice>>,
) {
    // Seeks relative to the player's position, clamped here and again in seekVodTo.
    fun seekBy(deltaMs: Long) = seekVodTo(
        playbackQueue, exoPlayer, currentIndex, durationMs, lastStableVodPositionMs, positionMs, reconnecting,
        errorMessage, seekPreviewMs, controlSurface, remotePlaybackConfig, vodProxyMode,
        clampVodSeekTarget(exoPlayer.currentPosition + deltaMs, durationMs.longValue),
    )
    when (selectedButton.value) {
        PlayerButton.PLAY_PAUSE -> if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
        PlayerButton.REWIND -> seekBy(-30_000L)
        PlayerButton.FORWARD -> seekBy(30_000L)
        PlayerButton.AUDIO -> {
            vodPanel.value = VodPanel.AUDIO
            // The cursor starts on the selected track, or on the first when none is marked and
            // indexOfFirst gives -1.
            selectedTrackOption.intValue = audioChoices.value.indexOfFirst { it.selected }.coerceAtLeast(0)
        }
        PlayerButton.SUBTITLES -> {
            vodPanel.value = VodPanel.SUBTITLES
            // For subtitles the first entry is Desactivados, which is marked when no subtitle
            // track is selected.
            selectedTrackOption.intValue = subtitleChoices.value.indexOfFirst { it.selected }.coerceAtLeast(0)
        }
    }
    controlsVisible.value = true
}

/**
 * Back closes the guide, a track panel or a pending seek preview first; with none open it saves
 * the position and leaves.
 */
internal fun closeOrExit(
    playbackQueue: PlaybackQueue,
    currentIndex: MutableIntState,
    vodPanel: MutableState<VodPanel>,
    seekPreviewMs: MutableState<Long?>,
    controlsVisible: MutableState<Boolean>,
    liveGuideVisible: MutableState<Boolean>,
    onExit: () -> Unit,
    exoPlayer: ExoPlayer,
    scope: CoroutineScope,
    repository: LibraryRepository,
) {
    // One Back press undoes one layer, in this order: guide, track panel, seek preview, and only
    // then leaving.
    when {
        liveGuideVisible.value -> liveGuideVisible.value = false
        vodPanel.value != VodPanel.NONE -> vodPanel.value = VodPanel.NONE
        seekPreviewMs.value != null -> seekPreviewMs.value = null
        else -> {
            saveCurrentProgress(playbackQueue, exoPlayer, scope, currentIndex, repository, then = onExit)
            // Returns early, so leaving does not reopen the controls.
            return
        }
    }
    // After a layer is closed, the controls stay on screen.
    controlsVisible.value = true
}

/**
 * Saves the VOD position, then runs then; leaving waits for the save, so the details it returns
 * to offer the new resume point. NonCancellable lets the save finish while the screen leaves.
 */
internal fun saveCurrentProgress(
    playbackQueue: PlaybackQueue,
    exoPlayer: ExoPlayer,
    scope: CoroutineScope,
    currentIndex: MutableIntState,
    repository: LibraryRepository,
    then: () -> Unit = {},
) {
    // A missing item, a live item or an unknown duration skips the save and runs then at once.
    val item = playbackQueue.items.getOrNull(currentIndex.intValue)
    val durationMs = exoPlayer.duration
    if (item == null || item.isLive || durationMs <= 0) return then()
    // Read before launching, so the saved value is the position at the moment the save was asked
    // for.
    val positionMs = exoPlayer.currentPosition
    scope.launch(NonCancellable) {
        repository.savePosition(item, positionMs, durationMs)
        then()
    }
}

/** Lists the playable audio tracks and the subtitles, with "off" first. */
internal fun refreshTrackChoices(
    audioChoices: MutableState<List<TrackChoice>>,
    subtitleChoices: MutableState<List<TrackChoice>>,
    tracks: Tracks,
) {
    // Only tracks the device supports are listed, each labelled by its format label, then its
    // language, then the fallback.
    fun choicesOf(type: Int, fallback: String) = tracks.groups.filter { it.type == type }.flatMap { group ->
        (0 until group.length).filter(group::isTrackSupported).map { index ->
            val format = group.getTrackFormat(index)
            TrackChoice(format.label ?: format.language ?: fallback, group, index, group.isTrackSelected(index))
        }
    }
    // Unnamed audio tracks are numbered by their place in the list, so the third with neither
    // label nor language becomes Audio 3.
    audioChoices.value = choicesOf(C.TRACK_TYPE_AUDIO, "Audio").mapIndexed { index, choice ->
        if (choice.label == "Audio") choice.copy(label = "Audio ${index + 1}") else choice
    }
    val subtitles = choicesOf(C.TRACK_TYPE_TEXT, "Subtítulos")
    // The off entry goes first, with no group, and is marked selected when no subtitle track is
    // selected.
    subtitleChoices.value = listOf(TrackChoice("Desactivados", null, 0, subtitles.none { it.selected })) + subtitles
}

/**
 * Live channels recover (live edge, HLS once, reconnects with a budget) before any message; a
 * decoder failure moves the queue to VLC; a smart-proxied movie that does not parse is remuxed.
 */
internal fun handlePlaybackError(
    playbackQueue: PlaybackQueue,
    exoPlayer: ExoPlayer,
    scope: CoroutineScope,
    currentIndex: MutableIntState,
    errorMessage: MutableState<String?>,
    reconnecting: MutableState<Boolean>,
    liveEdgeRecoveryRequest: MutableIntState,
    retryAttempts: MutableIntState,
    reconnectReason: MutableState<String?>,
    reconnectRequest: MutableIntState,
    liveHlsFallbackAttempted: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    remotePlaybackConfig: MutableState<PlaybackRemoteConfig?>,
    vlcQueue: MutableState<PlaybackQueue?>,
    vodProxyMode: MutableState<String>,
    lastStableVodPositionMs: MutableLongState,
    lastVideoFrameRealtimeMs: AtomicLong,
    lastRenderedVideoPositionMs: AtomicLong,
    watchdogReconnects: MutableIntState,
    guideIndex: MutableIntState,
    seekPreviewMs: MutableState<Long?>,
    vodPanel: MutableState<VodPanel>,
    playbackGeneration: MutableIntState,
    controlSurface: MutableState<ControlSurface?>,
    error: PlaybackException,
) {
    // Errors for an index outside the queue are ignored.
    val item = playbackQueue.items.getOrNull(currentIndex.intValue) ?: return
    // Restarts the current item as a reconnect, so the budgets and the HLS flag stay as they are.
    fun restart(startMs: Long?) = play(
        playbackQueue = playbackQueue, lastVideoFrameRealtimeMs = lastVideoFrameRealtimeMs,
        lastRenderedVideoPositionMs = lastRenderedVideoPositionMs, exoPlayer = exoPlayer,
        retryAttempts = retryAttempts, watchdogReconnects = watchdogReconnects,
        liveHlsFallbackAttempted = liveHlsFallbackAttempted, currentIndex = currentIndex,
        vodProxyMode = vodProxyMode, guideIndex = guideIndex, errorMessage = errorMessage,
        reconnecting = reconnecting, seekPreviewMs = seekPreviewMs, vodPanel = vodPanel,
        playbackGeneration = playbackGeneration, controlSurface = controlSurface,
        lastStableVodPositionMs = lastStableVodPositionMs, remotePlaybackConfig = remotePlaybackConfig,
        controlsVisible = controlsVisible, targetIndex = currentIndex.intValue, isReconnect = true,
        targetStartPositionMs = startMs,
    )
    val code = error.errorCode
    // The checks run in order and the first match wins: live edge, HLS fallback, decoder handoff
    // to VLC, remux, live retry, then the message.
    when {
        // Falling behind the live window is not counted as a retry; the live-edge effect seeks
        // back and re-prepares.
        item.isLive && code == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> liveEdgeRecoveryRequest.intValue++
        !liveHlsFallbackAttempted.value && shouldRetryAsMobileHls(item, error) -> {
            // Set before restarting, so play builds the HLS variant for a live item; since a
            // reconnect keeps the flag, this branch runs once per fresh start.
            liveHlsFallbackAttempted.value = true
            restart(null)
        }
        (code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED || code == PlaybackException.ERROR_CODE_DECODING_FAILED) &&
            !item.isUrbeTranscoded -> vlcQueue.value = PlaybackQueue(playbackQueue.items, currentIndex.intValue, true)
        // A container parse error behind the smart proxy switches to remux once and resumes at the
        // last stable position; a later parse error in remux mode falls through to the branches
        // below.
        !item.isLive && vodProxyMode.value != PROXY_REMUX && item.uri.toString().contains("/proxy/vod/smart/") &&
            code in PARSING_ERRORS -> {
            vodProxyMode.value = PROXY_REMUX
            restart(lastStableVodPositionMs.longValue)
        }
        // Live failures get up to 3 reconnects per fresh start, each delayed by the reconnect
        // effect, and the fourth failure shows the message.
        item.isLive && retryAttempts.intValue < MAX_LIVE_RETRIES -> {
            retryAttempts.intValue++
            reconnecting.value = true
            reconnectReason.value = error.errorCodeName
            reconnectRequest.intValue++
        }
        else -> {
            // Anything else stops reconnecting and shows the message with the controls, leaving
            // the next step to the user.
            reconnecting.value = false
            errorMessage.value = playbackErrorMessage(code)
            controlsVisible.value = true
        }
    }
}

private const val MAX_LIVE_RETRIES = 3

/**
 * Only these two container codes trigger the remux retry; a malformed manifest is not among them.
 */
private val PARSING_ERRORS = setOf(
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
)

/**
 * Network failures, unavailable streams and malformed data each get their own text, and every
 * other code gets the generic one.
 */
internal fun playbackErrorMessage(code: Int): String = when (code) {
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "No se pudo conectar con la señal."
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "La señal no está disponible ahora."
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
    PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "La señal llegó con formato inválido."
    else -> "No se pudo reproducir esta señal."
}
