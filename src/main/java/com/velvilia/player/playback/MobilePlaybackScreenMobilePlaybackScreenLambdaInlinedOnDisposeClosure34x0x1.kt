/*
 * Undoes the playback screen's setup when its Compose disposable effect ends. It stops any
 * transcode for the item, detaches the listener, releases the player, and puts back the screen-on,
 * system UI and orientation settings.
 */
package com.velvilia.player.playback

import android.app.Activity
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class MobilePlaybackScreenMobilePlaybackScreenLambdaInlinedOnDisposeClosure34x0x1(
    private val item: PlaybackItem,
    private val player: ExoPlayer,
    private val listener: MobilePlaybackScreenMobilePlaybackScreenListenerClosure3x1x1,
    private val view: View,
    private val window: Window,
    private val previousUi: Int,
    private val activity: Activity,
    private val previousOrientation: Int,
) : DisposableEffectResult {
    override fun dispose() {
        TranscodeStopper.stopIfNeeded(item)
        // The listener is detached before release so the released player holds no reference to it.
        player.removeListener(listener)
        player.release()
        view.keepScreenOn = false
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Restores the values passed in as previousUi and previousOrientation, not fixed defaults.
        window.decorView.systemUiVisibility = previousUi
        activity.requestedOrientation = previousOrientation
    }
}
