/*
 * Draws one entry of a lazy list by index as a MobileMiniCard, passing the poster flag and onPlay
 * through unchanged.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velvilia.player.data.LibraryItem

class MobileUrbeTvAppMobileHorizontalSectionLambdaInlinedItemsDefaultClosure0x1x0x4(
    private val items: List<LibraryItem>,
    private val poster: Boolean,
    private val onPlay: (LibraryItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the bounds of items throws.
        MobileMiniCard(items[index], poster, onPlay)
    }
}
