package com.velvilia.player.data

/**
 * Quality is only set for live channels.
 */
data class Classification(
    val category: CuratedCategory,
    val quality: StreamQuality?,
)
