package com.velvilia.player.ui

// Default content type: no type for any item.
object MediaDetailsScreenMediaDetailsScreenLambdaInlinedItemsDefaultClosure26x1x4x0x1 : (Any?) -> Void? {
    /**
     * Returning null for every item gives all items the same content type.
     */
    override fun invoke(item: Any?): Void? = null
}
