/*
 * Maps a lazy-list index to its key by applying the key function to the item at that index.
 */
package com.velvilia.player.ui

class MediaDetailsScreenMediaDetailsScreenLambdaInlinedItemsDefaultClosure26x1x4x0x2(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
