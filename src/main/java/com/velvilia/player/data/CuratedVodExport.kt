package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

/**
 * The panel's approved movies or series for one kind, in the same schema family as the live export.
 */
data class CuratedVodExport(
    @SerializedName("schema_version") val schemaVersion: Int,
    val version: String,
    val items: List<CuratedVodEntry>,
)

/**
 * One approved title. Its nullable fields may be missing from the export and stay null after
 * parsing; SerializedName maps the snake_case keys.
 */
data class CuratedVodEntry(
    val id: String,
    val name: String,
    val category: String,
    @SerializedName("poster_url") val posterUrl: String,
    val extension: String?,
    @SerializedName("playback_url") val playbackUrl: String?,
    @SerializedName("backdrop_url") val backdropUrl: String?,
    val overview: String?,
    val year: String?,
    val rating: String?,
    val genre: String?,
    @SerializedName("provider_item_id") val providerItemId: String?,
    @SerializedName("source_id") val sourceId: Int?,
    val position: Int,
)
