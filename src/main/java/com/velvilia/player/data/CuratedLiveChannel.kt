/*
 * Holds one curated live channel as Gson reads it, mapping snake_case JSON keys onto Kotlin
 * properties.
 */
package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

/**
 * Programme guide entries, preview address, extension and stream format are optional and default
 * to null.
 */
data class CuratedLiveChannel(
    val id: String,
    val name: String,
    val category: String,
    val quality: String,
    val position: Int,
    val logo: String,
    @SerializedName("epg_current") val epgCurrent: CuratedEpgProgram? = null,
    @SerializedName("epg_next") val epgNext: CuratedEpgProgram? = null,
    @SerializedName("playback_url") val playbackUrl: String,
    @SerializedName("preview_url") val previewUrl: String? = null,
    val extension: String? = null,
    @SerializedName("stream_format") val streamFormat: String? = null
)
