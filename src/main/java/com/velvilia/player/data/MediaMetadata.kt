/*
 * Descriptive fields for one title, each kept as a plain string, numbers included.
 */
package com.velvilia.player.data

data class MediaMetadata(
    val title: String,
    val plot: String,
    val poster: String,
    val backdrop: String,
    val year: String,
    val duration: String,
    val rating: String,
    val genre: String
)
