/*
 * Returns null for every row, after the index is read from items.
 */
package com.velvilia.player.ui

class CatalogScreenCatalogContentLambdaInlinedItemsIndexedDefaultClosure11x0x1x0x2(
    private val items: List<CatalogCategoryRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read throws IndexOutOfBoundsException for an out-of-range index before null is
        // returned.
        items[index]
        return null
    }
}
