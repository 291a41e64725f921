/*
 * Gives screens one coroutine-friendly entry point to the media library by running every catalog,
 * history, favorite, search and position call on the IO dispatcher. Most methods forward to a
 * LibraryStore that all repositories share through the companion cache; cached and ensureSynced
 * hand off to separate block classes built with the kind and this repository. Network and account
 * helpers are created lazily on first use. savePosition also uploads playback progress to the
 * signed-in account, throttled per item through an in-memory timestamp map.
 */
package com.velvilia.player.data

import android.content.Context
import com.velvilia.player.playback.PlaybackItem
import com.velvilia.player.playback.PlaybackType
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LibraryRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Comes from the companion cache, so repositories built from the same application context
     * reuse one store instead of each opening the database.
     */
    internal val library = libraryFor(appContext)
    /**
     * Each lazy helper is constructed only on first access, so screens that only read the local
     * store never build the network or account objects.
     */
    internal val store by lazy { ProviderStore(appContext) }
    internal val client by lazy { XtreamClient() }
    internal val curatedLive by lazy { CuratedLiveCatalog(appContext) }
    internal val curatedVod by lazy { CuratedVodCatalog() }
    internal val accountStore by lazy { UrbeAccountStore(appContext) }
    internal val accountClient by lazy { UrbeAccountClient() }
    /**
     * Maps item id to the wall-clock time of its last remote upload; it is per repository instance
     * and concurrent because savePosition can run on several IO threads.
     */
    private val lastRemoteProgressSync = ConcurrentHashMap<String, Long>()

    suspend fun cached(kind: CatalogKind): LibrarySyncState =
        withContext(Dispatchers.IO, LibraryRepositoryCachedClosure2(kind, this))

    suspend fun ensureSynced(kind: CatalogKind, forceRefresh: Boolean = false): LibrarySyncState =
        withContext(Dispatchers.IO, LibraryRepositoryEnsureSyncedClosure2(kind, this, forceRefresh))

    suspend fun page(
        kind: CatalogKind,
        category: CuratedCategory,
        quality: StreamQuality?,
        offset: Int,
        limit: Int = PAGE_SIZE,
        includeAdult: Boolean = false
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        // Paging is by offset and limit; with the default limit of 120, the third page uses offset
        // 240.
        library.page(kind = kind, category = category, quality = quality, offset = offset, limit = limit, includeAdult = includeAdult)
    }

    suspend fun count(kind: CatalogKind, category: CuratedCategory, quality: StreamQuality?): Int = withContext(Dispatchers.IO) {
        library.count(kind = kind, category = category, quality = quality)
    }

    suspend fun availableCategories(kind: CatalogKind, includeAdult: Boolean = false): List<CuratedCategory> = withContext(Dispatchers.IO) {
        val available = library.availableCategories(kind)
        // Keeps the taxonomy's order, always keeps ALL, and drops ADULT unless includeAdult is
        // set, even when the store reports adult items.
        LibraryTaxonomy.categories(kind).filter { category ->
            when {
                !includeAdult && category == CuratedCategory.ADULT -> false
                category == CuratedCategory.ALL -> true
                else -> category in available
            }
        }
    }

    suspend fun availableQualities(kind: CatalogKind): List<StreamQuality> = withContext(Dispatchers.IO) {
        val available = library.availableQualities(kind)
        // Filtering the enum entries returns qualities in declaration order rather than the
        // store's order.
        StreamQuality.entries.filter { it in available }
    }

    suspend fun recent(type: PlaybackType): List<HistoryEntry> = withContext(Dispatchers.IO) {
        library.recent(type)
    }

    suspend fun recentItems(type: PlaybackType, limit: Int = 12, includeAdult: Boolean = false): List<LibraryItem> = withContext(Dispatchers.IO) {
        library.recentItems(type, limit, includeAdult)
    }

    suspend fun item(kind: CatalogKind, itemId: String): LibraryItem? = withContext(Dispatchers.IO) {
        library.item(kind, itemId)
    }

    suspend fun favorites(limit: Int = 18, includeAdult: Boolean = false): List<LibraryItem> = withContext(Dispatchers.IO) {
        library.favorites(limit = limit, includeAdult = includeAdult)
    }

    suspend fun isFavorite(itemId: String): Boolean = withContext(Dispatchers.IO) {
        library.isFavorite(itemId)
    }

    suspend fun setFavorite(item: LibraryItem, enabled: Boolean) = withContext(Dispatchers.IO) {
        library.setFavorite(item, enabled)
    }

    suspend fun record(item: PlaybackItem) = withContext(Dispatchers.IO) {
        library.record(item)
    }

    suspend fun position(item: PlaybackItem): Long = withContext(Dispatchers.IO) {
        library.position(item)
    }

    suspend fun savePosition(item: PlaybackItem, positionMs: Long, durationMs: Long) = withContext(Dispatchers.IO) {
        library.savePosition(item, positionMs, durationMs)

        // Remote resume sync for signed-in accounts: only ids with at least two ':'
        // separators are sent, at most every 30 s per item unless playback is
        // within the last minute. Remote failures are ignored.
        val token = accountStore.token() ?: return@withContext
        val now = System.currentTimeMillis()
        val lastAt = lastRemoteProgressSync[item.id] ?: 0L
        // An id such as "a:b:c" has two colons and counts as VOD; "a:b" does not.
        val isVod = item.id.count { it == ':' } >= 2
        // Because && binds tighter than ||, a recent sync only blocks when more than a minute
        // remains: with a 600000 ms duration, position 100000 ten seconds after the last upload is
        // skipped, while position 560000 is sent.
        if (!isVod || now - lastAt < 30_000L && positionMs < durationMs - 60_000) return@withContext
        runCatching { accountClient.saveVodHistory(token, item.id, positionMs, durationMs) }
        // The time is stored even when runCatching swallowed a failure, so the next attempt waits
        // for the normal window.
        lastRemoteProgressSync[item.id] = now
    }

    suspend fun search(query: String, limit: Int = 120, includeAdult: Boolean = false): List<LibraryItem> = withContext(Dispatchers.IO) {
        library.search(query, limit, includeAdult)
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        library.clearLibrary()
    }

    companion object {
        const val PAGE_SIZE = 120
        /**
         * Pairs the context with its store; a different context object replaces the cached pair.
         */
        private var shared: Pair<Context, LibraryStore>? = null

        /**
         * Every screen makes its own repository; they share one helper per app, so two that open
         * the database at once never both create its tables.
         */
        @Synchronized
        private fun libraryFor(appContext: Context): LibraryStore =
            shared?.takeIf { it.first === appContext }?.second ?: LibraryStore(appContext).also { shared = appContext to it }
        // Keys of catalogs already synced remotely during this process run.
        internal val REMOTE_SYNCED_THIS_RUN = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
        /**
         * Uses the token's hash rather than the token itself, giving keys of the form kind name,
         * colon, hash.
         */
        internal fun remoteSyncKey(kind: CatalogKind, token: String) = "${kind.name}:${token.hashCode()}"
    }
}
