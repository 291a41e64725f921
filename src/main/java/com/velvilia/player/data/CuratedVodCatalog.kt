/*
 * Converts a curated VOD export into library items and installs them into a LibraryStore for one
 * catalog kind. Repeating an install for the same kind and version returns the stored summary
 * without writing again.
 */
package com.velvilia.player.data

class CuratedVodCatalog {
    fun install(store: LibraryStore, kind: CatalogKind, export: CuratedVodExport): LibrarySummary {
        require(export.schemaVersion == 1) { "El catálogo VOD tiene una versión incompatible." }
        // For example, version 7 of a kind named SERIES gives the token CURATED-VOD-SERIES-7.
        val virtualUrl = "CURATED-VOD-${kind.name}-${export.version}"
        if (store.isActiveToken(kind, virtualUrl)) {
            return store.summary(kind) ?: error("No se pudo abrir el catálogo VOD.")
        }
        val items = export.items.mapNotNull { entry ->
            val category = runCatching { CuratedCategory.valueOf(entry.category) }.getOrNull() ?: return@mapNotNull null
            // An extension of " .mkv " becomes "mkv", and a blank or missing one falls back to
            // mp4.
            LibraryItem(
                id = entry.id,
                kind = kind,
                name = entry.name,
                category = category,
                null,
                imageUrl = entry.posterUrl,
                extension = entry.extension
                    ?.trim()
                    ?.trimStart('.')
                    ?.takeIf(String::isNotBlank)
                    ?: "mp4",
                playbackUrl = entry.playbackUrl.orEmpty(),
                backdropUrl = entry.backdropUrl,
                overview = entry.overview,
                year = entry.year,
                rating = entry.rating,
                genre = entry.genre,
                providerItemId = entry.providerItemId,
                sourceId = entry.sourceId
            ) to entry.position
        }.sortedBy { (_, position) -> position }.map { (item, _) -> item }
        // Throws when the export was empty or every entry was dropped, before the store is
        // touched.
        require(items.isNotEmpty()) { "Todavía no hay contenido aprobado para esta sección." }
        store.insertBatch(kind, virtualUrl, 0, items)
        store.finishSync(kind, virtualUrl, items.size, items.size)
        return store.summary(kind) ?: error("No se pudo instalar el catálogo VOD.")
    }
}
