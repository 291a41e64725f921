/*
 * Click action that makes the captured season index the selected one in the shared int state.
 */
package com.velvilia.player.ui

import androidx.compose.runtime.MutableIntState

internal class MobileUrbeTvAppMobileSeriesDetailsClosure2x1x2x1x3x1x1x1x1(
    private val index: Int,
    private val selectedSeason: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedSeason.intValue = index
    }
}
