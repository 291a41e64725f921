package com.velvilia.player.data

import kotlinx.coroutines.CoroutineScope

/**
 * Resolves the library state for [kind] from local data only. Live content falls back to the
 * curated catalog when nothing is stored yet.
 */
internal class LibraryRepositoryCachedClosure2(
    private val kind: CatalogKind,
    private val repository: LibraryRepository,
) : suspend (CoroutineScope) -> LibrarySyncState {
    override suspend fun invoke(scope: CoroutineScope): LibrarySyncState {
        if (kind == CatalogKind.LIVE) {
            if (repository.accountStore.token() != null) {
                // A stored summary wins over the curated fallback when signed in.
                repository.library.summary(kind)?.let { return LibrarySyncState(it, CatalogSource.CACHE) }
                return LibrarySyncState(repository.curatedLive.installFallbackIfNeeded(repository.library), CatalogSource.CACHE)
            }
            // Signed out, the curated fallback is always used, even if a summary is stored.
            return LibrarySyncState(repository.curatedLive.installFallbackIfNeeded(repository.library), CatalogSource.CACHE)
        }
        // Non-live kinds have no fallback and throw when nothing is stored yet.
        return LibrarySyncState(
            repository.library.summary(kind) ?: error("Todavía no hay catálogo preparado."),
            CatalogSource.CACHE,
        )
    }
}
