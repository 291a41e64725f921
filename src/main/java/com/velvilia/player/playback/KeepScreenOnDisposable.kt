/*
 * Turns keep-screen-on back off when a Compose disposable effect ends. It clears the view's flag
 * and, if a window is present, the window flag.
 */
package com.velvilia.player.playback

import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(
    private val view: View,
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
