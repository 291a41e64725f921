/*
 * A series episode, placed by its season and episode numbers.
 */
package com.velvilia.player.data

data class SeriesEpisode(
    val id: String,
    val title: String,
    val episodeNumber: Int,
    val seasonNumber: Int,
    val extension: String,
)
