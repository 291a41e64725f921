package com.velvilia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.playback.LivePreviewHandoff

/**
 * Composable body for one category row in the catalog list; hands row data and shared focus state
 * to CatalogCarouselRow.
 */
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
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var changed = changed
        sourceInformation(
            composer,
            "CN(it)214@10668L26:LazyDsl.kt#428nma"
        )
        val currentIndex = index
        // Record whether the item scope and index changed since the last composition.
        if ((changed and 6) == 0) {
            changed = changed or if (composer.changed(itemScope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            changed = changed or if (composer.changed(currentIndex)) 0x20 else 0x10
        }
        if (composer.shouldExecute((changed and 0x93) != 146, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // Looked up by index, so items must not shrink between the count being read and this
            // call.
            val row = items[index]
            composer.startReplaceGroup(-1695645638)
            sourceInformation(
                composer,
                "CN(rowIndex,row)*311@12274L32,300@11688L681:CatalogScreen.kt#dhdneq"
            )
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
                onOpen = onOpen,
                composer = composer,
                changed = ((changed.shl(0x3) and 0x380) or 0xc00000),
                i2 = 0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
