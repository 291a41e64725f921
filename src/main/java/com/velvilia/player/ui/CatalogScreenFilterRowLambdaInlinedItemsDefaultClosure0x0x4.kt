/*
 * Renders one filter chip for the option at a lazy-list index. The chip is marked selected when
 * that option equals the current selection. Its click callback is built from the handler and the
 * option.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Item content of the filter row: one chip per option.
class CatalogScreenFilterRowLambdaInlinedItemsDefaultClosure0x0x4<T>(
    private val items: List<T>,
    private val label: (T) -> String,
    private val selected: T,
    private val onSelected: (T) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val value = items[index]
        // Selection is tested with equals, not identity. The callback is remembered with the
        // handler and the option as keys, so it is rebuilt only when one of them changes.
        FilterChip(
            label(value),
            value == selected,
            remember(onSelected, value) { CatalogScreenFilterRowClosure1x1x1x1x1(onSelected, value) }
        )
    }
}
