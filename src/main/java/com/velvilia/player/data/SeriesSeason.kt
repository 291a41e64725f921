/*
 * One numbered season of a series, with its name and episodes.
 */
package com.velvilia.player.data

data class SeriesSeason(
    val number: Int,
    val name: String,
    val episodes: List<SeriesEpisode>,
)
