/*
 * Function that returns null for every input, whatever its value.
 */
package com.velvilia.player.ui

object MobileUrbeTvAppMobileSeriesDetailsLambdaInlinedItemsDefaultClosure23x0x1x0x2x0x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
