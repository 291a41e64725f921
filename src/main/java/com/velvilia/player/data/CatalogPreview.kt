/*
 * Carries one catalog entry's identifier, name, optional category id, image URL and extension.
 */
package com.velvilia.player.data

data class CatalogPreview(
    val id: String,
    val name: String,
    val categoryId: String?,
    val imageUrl: String,
    val extension: String,
)
