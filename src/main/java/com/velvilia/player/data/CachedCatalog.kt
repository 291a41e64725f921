/*
 * A catalog snapshot paired with the time it was stored.
 */
package com.velvilia.player.data

data class CachedCatalog(
    val snapshot: CatalogSnapshot,
    val updatedAtMillis: Long,
)
