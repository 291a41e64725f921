/*
 * Composes one CatalogCarouselRow for the category row at a given index and passes the shared
 * focus and navigation state down to it. The list index becomes rowIndex, which the row uses to
 * find its own requesters and those of the rows above and below in rowFocusRequesters and
 * categoryRows. Every row writes its focused preview candidate into the same
 * focusedPreviewCandidate holder, so it holds whichever item most recently reported focus in any
 * row.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.playback.LivePreviewHandoff

class CatalogScreenCatalogContentLambdaInlinedItemsIndexedDefaultClosure11x0x1x0x3(
    private val items: List<CatalogCategoryRow>,
    private val kind: CatalogKind,
    private val categoryRows: List<CatalogCategoryRow>,
    private val rowFocusRequesters: List<List<FocusRequester>>,
    private val rowLastIndexes: SnapshotStateMap<String?, Int>,
    private val navigationState: CatalogNavigationState,
    private val restoreRequester: FocusRequester,
    private val livePreviewHandoff: LivePreviewHandoff?,
    private val onExitLeft: () -> Unit,
    private val focusedPreviewCandidate: MutableState<LibraryItem?>,
    private val onOpen: (List<LibraryItem>, Int) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws for an index outside items.
        val row = items[index]
        CatalogCarouselRow(
            kind = kind,
            row = row,
            rowIndex = index,
            allRows = categoryRows,
            rowFocusRequesters = rowFocusRequesters,
            rowLastIndexes = rowLastIndexes,
            navigationState = navigationState,
            restoreRequester = restoreRequester,
            livePreviewHandoff = livePreviewHandoff,
            onExitLeft = onExitLeft,
            onPreviewCandidate = remember(focusedPreviewCandidate) {
                { item: LibraryItem -> focusedPreviewCandidate.value = item }
            },
            onOpen = onOpen
        )
    }
}
