/*
 * A library summary together with where its catalog data came from.
 */
package com.velvilia.player.data

data class LibrarySyncState(
    val summary: LibrarySummary,
    val source: CatalogSource,
)
