/*
 * Draws one category chip of a lazy list by index, marking it selected when it equals the current
 * selection and sending its clicks to onSelect.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velvilia.player.data.CuratedCategory

class MobileVelviLiaAppMobileCategoryChipsLambdaInlinedItemsDefaultClosure0x0x4(
    private val items: List<CuratedCategory>,
    private val selected: CuratedCategory,
    private val onSelect: (CuratedCategory) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val label = category.label
        val isSelected = selected == category
        // Remembered per onSelect and category, so the same click handler is reused across
        // recompositions until either one changes.
        val onClick = remember(onSelect, category) {
            MobileUrbeTvAppMobileCategoryChipsClosure1x1x1x1x1(onSelect, category)
        }
        MobileChip(label, isSelected, onClick)
    }
}
