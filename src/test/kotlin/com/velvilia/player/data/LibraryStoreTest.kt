/*
 * Tests LibraryStore directly on the application context. install runs the sync in the order the
 * store expects: beginSync returns a token, insertBatch writes rows under it, and finishSync makes
 * them the visible catalog. The tests build on that order. They cover literal search with adult
 * filtering, the visibility of unfinished or abandoned syncs, favorites limited to movies and
 * series, and the bounds for keeping a resume position.
 */
package com.velvilia.player.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velvilia.player.playback.PlaybackItem
import com.velvilia.player.playback.PlaybackType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules of the local library the catalogs, search, favorites and resume rest on. */
@RunWith(AndroidJUnit4::class)
class LibraryStoreTest {
    private val store = LibraryStore(ApplicationProvider.getApplicationContext<Context>())

    /**
     * By default a movie in ACTION. Only id, name, kind and category vary across the tests.
     */
    private fun item(id: String, name: String, category: CuratedCategory = CuratedCategory.ACTION, kind: CatalogKind = CatalogKind.MOVIES) =
        LibraryItem(id, kind, name, category, null, "", "mp4")

    private fun install(kind: CatalogKind, vararg items: LibraryItem): String {
        val token = store.beginSync(kind)
        // The whole list goes in as a single batch at offset 0, and both counts passed to
        // finishSync are the list size.
        store.insertBatch(kind, token, 0, items.toList())
        store.finishSync(kind, token, items.size, items.size)
        return token
    }

    @Test
    fun searchMatchesNamesLiterallyAndHidesAdultUnlessAsked() {
        install(CatalogKind.MOVIES, item("1", "100% Acción"), item("2", "Acción total"), item("3", "Noche", CuratedCategory.ADULT))
        // "%" is matched literally rather than as a wildcard, so "0%" finds only "100% Acción".
        assertEquals(listOf("100% Acción"), store.search("0%", 10).map { it.name })
        // The match ignores case and finds both titles, in the order asserted here.
        assertEquals(listOf("Acción total", "100% Acción"), store.search("acción", 10).map { it.name })
        // " a " finds nothing, even though both titles contain the letter a.
        assertEquals(emptyList<String>(), store.search(" a ", 10).map { it.name })
        // The adult title is left out unless includeAdult is true.
        assertEquals(emptyList<String>(), store.search("Noche", 10).map { it.name })
        assertEquals(listOf("Noche"), store.search("Noche", 10, includeAdult = true).map { it.name })
    }

    @Test
    fun onlyAFinishedSyncIsVisibleAndAnAbandonedOneLeavesNoRows() {
        install(CatalogKind.MOVIES, item("1", "Vieja"))
        val run = store.beginSync(CatalogKind.MOVIES) + "-b"
        store.insertBatch(CatalogKind.MOVIES, run, 0, listOf(item("2", "Nueva")))
        // Rows written under a run that has not finished stay hidden, and the earlier catalog
        // still shows.
        assertEquals(listOf("Vieja"), store.page(CatalogKind.MOVIES, CuratedCategory.ALL, null, 0, 10).map { it.name })
        store.abandonSync(CatalogKind.MOVIES, run)
        store.finishSync(CatalogKind.MOVIES, run, 1, 1)
        // After abandonSync, finishing the same run leaves the page empty: neither the abandoned
        // row nor "Vieja" shows.
        assertEquals(emptyList<String>(), store.page(CatalogKind.MOVIES, CuratedCategory.ALL, null, 0, 10).map { it.name })
    }

    @Test
    fun favoritesFollowTheCurrentCatalogOfMoviesAndSeries() {
        install(CatalogKind.MOVIES, item("1", "Película"))
        install(CatalogKind.LIVE, item("9", "Canal", CuratedCategory.SPORTS, CatalogKind.LIVE))
        store.setFavorite(item("1", "Película"), true)
        store.setFavorite(item("9", "Canal", kind = CatalogKind.LIVE), true)
        // The live channel was favorited too, yet favorites lists only the movie.
        assertEquals(listOf("1"), store.favorites().map { it.id })
        store.setFavorite(item("1", "Película"), false)
        assertFalse(store.isFavorite("1"))
        // isFavorite still reports the live channel, so only the favorites list filters by kind.
        assertTrue(store.isFavorite("9"))
    }

    @Test
    fun positionsAreKeptOnlyAwayFromTheEdgesOfAMovie() {
        val movie = PlaybackItem("m", "Película", Uri.parse("http://x/m.mp4"), PlaybackType.MOVIE, false, "mp4")
        store.savePosition(movie, 120_000, 600_000)
        // 120_000 of 600_000 ms is kept as it is.
        assertEquals(120_000, store.position(movie))
        store.savePosition(movie, 9_999, 600_000)
        // Just under ten seconds is stored as 0.
        assertEquals(0, store.position(movie))
        store.savePosition(movie, 300_000, 600_000)
        store.savePosition(movie, 540_000, 600_000)
        // 540_000 ms, 60 s before the end of 600_000, clears the earlier 300_000 to 0.
        assertEquals(0, store.position(movie))
        val live = movie.copy(id = "l", type = PlaybackType.LIVE, isLive = true)
        store.savePosition(live, 120_000, 600_000)
        // A live item keeps no position.
        assertEquals(0, store.position(live))
    }
}
