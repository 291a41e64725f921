/*
 * Brings the stored library for one catalog kind up to date and reports where the returned summary
 * came from. For video kinds, it uses the account's remote catalog when a token exists; otherwise
 * it streams the configured provider's filtered catalog in batches under a sync run. Live content
 * uses only the account's remote catalog or the curated fallback. A remote sync is skipped when a
 * summary exists and its key is already in the shared REMOTE_SYNCED_THIS_RUN set, unless
 * forceRefresh is set. A failed sync returns the earlier summary as STALE_CACHE, or rethrows when
 * nothing was stored.
 */
package com.velvilia.player.data

import kotlinx.coroutines.CoroutineScope

/**
 * Brings the library for [kind] up to date, from the account service when signed in or from the
 * configured provider otherwise, and falls back to the stored summary when the sync fails.
 */
internal class LibraryRepositoryEnsureSyncedClosure2(
    private val kind: CatalogKind,
    private val repository: LibraryRepository,
    private val forceRefresh: Boolean,
) : suspend (CoroutineScope) -> LibrarySyncState {
    override suspend fun invoke(scope: CoroutineScope): LibrarySyncState {
        if (kind != CatalogKind.LIVE) {
            val token = repository.accountStore.token()
            if (token != null) {
                val existing = repository.library.summary(kind)
                val remoteKey = LibraryRepository.remoteSyncKey(kind, token)
                // The key pairs kind with token, so a new token triggers another sync. The key is
                // added only after a successful install, so a failed attempt is retried on the
                // next call.
                if (!forceRefresh && existing != null && remoteKey in LibraryRepository.REMOTE_SYNCED_THIS_RUN) {
                    return LibrarySyncState(existing, CatalogSource.CACHE)
                }
                return runCatching {
                    repository.curatedVod.install(
                        repository.library,
                        kind,
                        repository.accountClient.vodCatalog(token, kind),
                    )
                }.fold(
                    onSuccess = { summary ->
                        LibraryRepository.REMOTE_SYNCED_THIS_RUN += remoteKey
                        LibrarySyncState(summary, CatalogSource.NETWORK)
                    },
                    onFailure = { error ->
                        if (existing != null) LibrarySyncState(existing, CatalogSource.STALE_CACHE) else throw error
                    },
                )
            }
            val existing = repository.library.summary(kind)
            if (!forceRefresh && existing?.isFresh() == true) {
                return LibrarySyncState(existing, CatalogSource.CACHE)
            }
            // Missing credentials throw here, before beginSync and outside runCatching, so no run
            // is opened or abandoned.
            val session = repository.store.load()?.credentials ?: error("Añade un proveedor desde Ajustes.")
            val run = repository.library.beginSync(kind)
            // The offset advances by each batch's size. For example, batches of 50 then 30 rows
            // are inserted at offsets 0 and 50.
            var offset = 0
            return runCatching {
                val result = repository.client.streamFilteredCatalog(session, kind) { batch ->
                    repository.library.insertBatch(kind, run, offset, batch)
                    offset += batch.size
                }
                repository.library.finishSync(kind, run, result.inspected, result.accepted)
                LibrarySyncState(repository.library.summary(kind) ?: error("No se pudo completar la biblioteca."), CatalogSource.NETWORK)
            }.getOrElse { error ->
                repository.library.abandonSync(kind, run)
                if (existing != null) LibrarySyncState(existing, CatalogSource.STALE_CACHE) else throw error
            }
        }
        val existing = repository.library.summary(kind)
        val token = repository.accountStore.token()
        // Without a token, live content keeps a stored summary, marked STALE_CACHE. If nothing is
        // stored, it installs the curated fallback, marked CACHE.
        if (token == null) return LibrarySyncState(existing ?: repository.curatedLive.installFallbackIfNeeded(repository.library), if (existing != null) CatalogSource.STALE_CACHE else CatalogSource.CACHE)
        val remoteKey = LibraryRepository.remoteSyncKey(kind, token)
        if (!forceRefresh && existing != null && remoteKey in LibraryRepository.REMOTE_SYNCED_THIS_RUN) {
            return LibrarySyncState(existing, CatalogSource.CACHE)
        }
        return runCatching {
            repository.curatedLive.installRemote(repository.library, repository.accountClient.liveCatalog(token))
        }.fold(
            onSuccess = { summary ->
                LibraryRepository.REMOTE_SYNCED_THIS_RUN += remoteKey
                LibrarySyncState(summary, CatalogSource.NETWORK)
            },
            onFailure = { error ->
                if (existing != null) LibrarySyncState(existing, CatalogSource.STALE_CACHE) else throw error
            },
        )
    }
}
