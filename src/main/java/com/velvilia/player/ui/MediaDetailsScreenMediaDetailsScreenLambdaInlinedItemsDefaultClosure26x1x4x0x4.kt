/*
 * Renders one related-media card for a lazy-list index. The card's position comes from looking up
 * its id in the related state, not from the index. Position 0 gets the first-related focus
 * requester and the first flag, and the state's last index gets the last flag. Every card receives
 * the first-action requester.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.velvilia.player.data.LibraryItem

// Item content of the related row; the first card takes the row's focus requester.
class MediaDetailsScreenMediaDetailsScreenLambdaInlinedItemsDefaultClosure26x1x4x0x4(
    private val items: List<LibraryItem>,
    private val firstRelatedRequester: FocusRequester,
    private val firstActionRequester: FocusRequester,
    private val onRelated: (LibraryItem) -> Unit,
    private val related: MutableState<List<LibraryItem>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val relatedItem = items[index]
        // An id missing from the related state gives -1, which is raised to 0. Such a card is then
        // treated as first and takes the focus requester. If the state is empty, lastIndex is -1,
        // so no card is flagged as last.
        val position = related.value.indexOfFirst { it.id == relatedItem.id }.coerceAtLeast(0)
        RelatedCard(
            relatedItem,
            if (position == 0) Modifier.focusRequester(firstRelatedRequester) else Modifier,
            position == 0,
            position == related.value.lastIndex,
            firstActionRequester,
            remember(onRelated, relatedItem) { { onRelated(relatedItem) } }
        )
    }
}
