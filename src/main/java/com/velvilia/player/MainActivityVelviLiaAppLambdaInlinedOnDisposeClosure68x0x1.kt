/*
 * A Compose effect cleanup: when the effect leaves composition, dispose releases the live preview
 * handoff.
 */
package com.velvilia.player

import androidx.compose.runtime.DisposableEffectResult
import com.velvilia.player.playback.LivePreviewHandoff

class MainActivityVelviLiaAppLambdaInlinedOnDisposeClosure68x0x1(
    private val livePreviewHandoff: LivePreviewHandoff,
) : DisposableEffectResult {
    override fun dispose() {
        livePreviewHandoff.release()
    }
}
