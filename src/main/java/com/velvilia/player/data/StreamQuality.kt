package com.velvilia.player.data

/**
 * Declaration order is the display order of the quality filter, lowest first.
 */
enum class StreamQuality {
    /**
     * Adding a value out of rank reorders the quality filter.
     */
    SD,
    HD,
    FHD,
}
