/*
 * Runs when the playback screen's DisposableEffect is disposed and tears down playback in a fixed
 * order. Transcoding is stopped and progress saved while the player is still live. The MediaPlayer
 * is then stopped, detached from its views and released before the LibVLC instance. On mobile
 * builds, the window flag, system UI visibility and orientation values passed in through the
 * constructor are put back.
 */
package com.velvilia.player.playback

import android.app.Activity
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import com.velvilia.player.BuildConfig
import com.velvilia.player.data.LibraryRepository
import kotlinx.coroutines.CoroutineScope
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/** Saves progress, releases the VLC player and restores the mobile window state when playback leaves composition. */
class VlcVodPlaybackScreenVlcVodPlaybackScreenLambdaInlinedOnDisposeClosure60x0x1(
    private val item: PlaybackItem,
    private val mediaPlayer: MediaPlayer,
    private val libVlc: LibVLC,
    private val window: Window,
    private val previousUi: Int,
    private val activity: Activity,
    private val previousOrientation: Int,
    private val scope: CoroutineScope,
    private val durationMs: MutableLongState,
    private val positionMs: MutableLongState,
    private val repository: LibraryRepository
) : DisposableEffectResult {
    override fun dispose() {
        TranscodeStopper.stopIfNeeded(item)
        // saveProgress receives the player before stop and release, so it runs before the player
        // is torn down.
        saveProgress(mediaPlayer, item, scope, durationMs, positionMs, repository)
        mediaPlayer.stop()
        mediaPlayer.detachViews()
        mediaPlayer.release()
        // The LibVLC instance is released only after the player that uses it.
        libVlc.release()
        if (BuildConfig.IS_MOBILE) {
            // Only mobile builds restore the keep-screen-on flag, the previous UI visibility bits
            // and the requested orientation.
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.decorView.systemUiVisibility = previousUi
            activity.requestedOrientation = previousOrientation
        }
    }
}
