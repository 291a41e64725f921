/*
 * Holds one catalog entry as an immutable value, with required identity and display fields plus
 * optional playback, detail and program-schedule fields.
 */
package com.velvilia.player.data

/**
 * Every field after extension defaults to null, so callers pass only the fields they have. As a
 * data class, it bases equality, hashing and copy on all fields.
 */
data class LibraryItem(
    val id: String,
    val kind: CatalogKind,
    val name: String,
    val category: CuratedCategory,
    val quality: StreamQuality?,
    val imageUrl: String,
    val extension: String,
    val playbackUrl: String? = null,
    val previewUrl: String? = null,
    val providerItemId: String? = null,
    val sourceId: Int? = null,
    val backdropUrl: String? = null,
    val overview: String? = null,
    val year: String? = null,
    val rating: String? = null,
    val genre: String? = null,
    val currentProgram: String? = null,
    val currentDescription: String? = null,
    val currentStart: Long? = null,
    val currentEnd: Long? = null,
    val nextProgram: String? = null
)
