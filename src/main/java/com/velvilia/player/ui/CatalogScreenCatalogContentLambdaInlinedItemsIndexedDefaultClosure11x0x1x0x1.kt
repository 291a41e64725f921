/*
 * Adapts a key function taking an index and row into one taking just an index.
 */
package com.velvilia.player.ui

class CatalogScreenCatalogContentLambdaInlinedItemsIndexedDefaultClosure11x0x1x0x1(
    private val key: (Int, CatalogCategoryRow) -> Any,
    private val items: List<CatalogCategoryRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
