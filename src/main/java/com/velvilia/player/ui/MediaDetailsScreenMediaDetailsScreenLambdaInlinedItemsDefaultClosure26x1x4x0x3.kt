/*
 * Maps a lazy-list index to the content type that the given function returns for the item at that
 * index.
 */
package com.velvilia.player.ui

class MediaDetailsScreenMediaDetailsScreenLambdaInlinedItemsDefaultClosure26x1x4x0x3(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
