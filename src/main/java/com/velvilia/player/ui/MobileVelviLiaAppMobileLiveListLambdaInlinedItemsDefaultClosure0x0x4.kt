/*
 * Draws the item at the given index of a lazy list as a MobileLiveRow that hands clicks to onPlay.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velvilia.player.data.LibraryItem

class MobileVelviLiaAppMobileLiveListLambdaInlinedItemsDefaultClosure0x0x4(
    private val items: List<LibraryItem>,
    private val onPlay: (LibraryItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        MobileLiveRow(items[index], onPlay)
    }
}
