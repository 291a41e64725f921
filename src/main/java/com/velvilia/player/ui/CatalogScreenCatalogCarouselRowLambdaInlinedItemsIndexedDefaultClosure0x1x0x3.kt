/*
 * Composes one card of a catalog carousel row and wires its focus to neighbouring cards. Left and
 * right neighbours come from this row's requesters at index minus and plus one; up and down
 * neighbours come from the adjacent rows at the position saved in rowLastIndexes under that row's
 * category name. Focus changes go to a callback built from navigationState and onPreviewCandidate,
 * and opening may prepare a live handoff before onOpen runs.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.playback.LivePreviewHandoff

class CatalogScreenCatalogCarouselRowLambdaInlinedItemsIndexedDefaultClosure0x1x0x3(
    private val items: List<LibraryItem>,
    private val rowFocusRequesters: List<List<FocusRequester>>,
    private val rowIndex: Int,
    private val rowLastIndexes: Map<String?, Int>,
    private val allRows: List<CatalogCategoryRow>,
    private val navigationState: CatalogNavigationState,
    private val restoreRequester: FocusRequester,
    private val onExitLeft: () -> Unit,
    private val row: CatalogCategoryRow,
    private val kind: CatalogKind,
    private val onPreviewCandidate: (LibraryItem) -> Unit,
    private val livePreviewHandoff: LivePreviewHandoff?,
    private val onOpen: (List<LibraryItem>, Int) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val libraryItem = items[index]
        // Without a requester for this row or index, the card gets a new FocusRequester that no
        // neighbour refers to.
        val itemRequester = rowFocusRequesters.getOrNull(rowIndex)?.getOrNull(index) ?: FocusRequester()
        // getOrNull turns index minus one at the first card, and index plus one at the last card,
        // into null, so those edges have no horizontal neighbour.
        val previousRequester = rowFocusRequesters.getOrNull(rowIndex)?.getOrNull(index - 1)
        val nextRequester = rowFocusRequesters.getOrNull(rowIndex)?.getOrNull(index + 1)
        val aboveRequester = rowFocusRequesters
            .getOrNull(rowIndex - 1)
            ?.let { requesters ->
                val categoryName = allRows.getOrNull(rowIndex - 1)?.category?.name
                // The saved index for the row above defaults to 0 and is capped at that row's
                // lastIndex. For example, a saved 7 with five items there gives 4, and an empty
                // row gives -1, so getOrNull yields null.
                val lastIndex = (rowLastIndexes[categoryName] ?: 0)
                    .coerceAtMost(allRows.getOrNull(rowIndex - 1)?.items?.lastIndex ?: 0)
                requesters.getOrNull(lastIndex)
            }
        // Same lookup for the next row; in the bottom row getOrNull(rowIndex + 1) yields null, as
        // does rowIndex - 1 in the top row.
        val belowRequester = rowFocusRequesters
            .getOrNull(rowIndex + 1)
            ?.let { requesters ->
                val categoryName = allRows.getOrNull(rowIndex + 1)?.category?.name
                val lastIndex = (rowLastIndexes[categoryName] ?: 0)
                    .coerceAtMost(allRows.getOrNull(rowIndex + 1)?.items?.lastIndex ?: 0)
                requesters.getOrNull(lastIndex)
            }
        LibraryCard(
            item = libraryItem,
            restoreFocus = libraryItem.id == navigationState.focusedItemId,
            modifier = Modifier
                .focusRequester(if (libraryItem.id == navigationState.focusedItemId) restoreRequester else itemRequester)
                .focusProperties(
                    remember(
                        previousRequester,
                        nextRequester,
                        aboveRequester,
                        belowRequester
                    ) {
                        // Rebuilt only when one of the four neighbour requesters changes.
                        CatalogScreenCatalogCarouselRowClosure1x2x1x2x1x1(
                            previousRequester,
                            nextRequester,
                            aboveRequester,
                            belowRequester
                        )
                    }
                ),
            previousRequester = previousRequester,
            nextRequester = nextRequester,
            upRequester = aboveRequester,
            downRequester = belowRequester,
            onExitLeft = onExitLeft,
            onFocusedChanged = remember(navigationState, libraryItem, rowLastIndexes, row, index, kind, onPreviewCandidate) {
                CatalogScreenCatalogCarouselRowClosure1x2x1x2x2x1(
                    navigationState,
                    libraryItem,
                    rowLastIndexes,
                    row,
                    index,
                    kind,
                    onPreviewCandidate
                )
            },
            onPointerFocused = remember { {} },
            onOpen = remember(kind, livePreviewHandoff, libraryItem, onOpen, row, index) {
                {
                    // With no handoff object, live items skip preparation but still open.
                    if (kind == CatalogKind.LIVE) {
                        livePreviewHandoff?.prepareHandoff(libraryItem)
                    }
                    // Passes the whole row and this index, not just the item.
                    onOpen(row.items, index)
                }
            },
            livePreviewHandoff = livePreviewHandoff
        )
    }
}
