/*
 * Series metadata as text fields, plus the list of its seasons with their episodes.
 */
package com.velvilia.player.data

data class SeriesDetails(
    val seriesId: String,
    val title: String,
    val plot: String,
    val cover: String,
    val backdrop: String,
    val rating: String,
    val releaseDate: String,
    val genre: String,
    val seasons: List<SeriesSeason>,
)
