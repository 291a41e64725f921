package com.velvilia.player.data

/**
 * totalItems counts the provider's whole list, while preview holds only its first items.
 */
data class CatalogSnapshot(
    val kind: CatalogKind,
    val categories: List<CatalogCategory>,
    val totalItems: Int,
    val preview: List<CatalogPreview>,
)
