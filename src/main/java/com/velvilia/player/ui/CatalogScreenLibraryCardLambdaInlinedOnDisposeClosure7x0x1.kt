/*
 * Disposal step of a library card's effect. If live preview was enabled for the card and a handoff
 * exists, it asks the handoff to stop this item's preview.
 */
package com.velvilia.player.ui

import androidx.compose.runtime.DisposableEffectResult

import com.velvilia.player.data.LibraryItem
import com.velvilia.player.playback.LivePreviewHandoff

class CatalogScreenLibraryCardLambdaInlinedOnDisposeClosure7x0x1(
    private val showLivePreview: Boolean,
    private val livePreviewHandoff: LivePreviewHandoff?,
    private val item: LibraryItem
) : DisposableEffectResult {
    override fun dispose() {
        if (showLivePreview) livePreviewHandoff?.stopPreviewIfCurrent(item)
    }
}
