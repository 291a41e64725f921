/*
 * Exercises the data layer as the app calls it against the Fixture servers: sign-in, catalog sync
 * and caching, the provider client, rebuilding items from history, and the parental PIN rules.
 * Each test gets a fresh instance with its own LibraryRepository on the application context.
 * Suspend calls run under runBlocking. names reads a page of up to 50 items, adult ones included,
 * so filters and classification can be compared as lists of names.
 */
package com.velvilia.player.data

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velvilia.player.Destination
import com.velvilia.player.Fixture
import com.velvilia.player.MainActivityVelviLiaAppClosure7x1x1
import com.velvilia.player.playback.PlaybackItem
import com.velvilia.player.playback.PlaybackItemFactory
import com.velvilia.player.playback.PlaybackType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The data jobs as the app calls them, against the stand-in panel and provider. */
@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    private val servers = Fixture.servers
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repository = LibraryRepository(context)
    /**
     * A getter, so every read builds credentials from the servers' current provider URL. The
     * sign-in test compares it by equality with the stored credentials.
     */
    private val provider get() = ProviderCredentials(servers.providerUrl, "prov_demo", "prov_pass")

    private fun names(kind: CatalogKind, category: CuratedCategory = CuratedCategory.ALL) =
        runBlocking { repository.page(kind, category, null, 0, 50, includeAdult = true) }.map { it.name }

    /**
     * Logs in through UrbeAccountClient and saves the token and account, as the app would, so
     * later repository calls run signed in.
     */
    private fun signIn(): UrbeSessionResponse = runBlocking { UrbeAccountClient().login(context, "demo", "demo1234") }.also {
        UrbeAccountStore(context).save(it.token, it.account)
    }

    @Test
    fun signInStoresTokenAccountAndProviderSession() = runBlocking {
        val selected = mutableStateOf(Destination.Search)
        val account = mutableStateOf<UrbeAccount?>(null)
        val session = mutableStateOf<ProviderSession?>(null)
        val message = mutableStateOf<String?>(null)
        // The sign-in closure is invoked with this coroutine scope. On success the message stays
        // null, the account and token are stored, the provider session is saved, and the selection
        // moves from Search to Home.
        MainActivityVelviLiaAppClosure7x1x1(
            mutableStateOf(false), message, UrbeAccountClient(), context, "demo", "demo1234", TermsAcceptanceStore(context),
            UrbeAccountStore(context), ProviderStore(context), account, session, mutableStateOf(true), selected,
        ).invoke(this)
        assertNull(message.value)
        assertEquals("Cuenta Demo", UrbeAccountStore(context).account()?.displayName)
        assertTrue(UrbeAccountStore(context).token() != null)
        assertEquals(provider, ProviderStore(context).load()?.credentials)
        assertEquals(Destination.Home, selected.value)
    }

    @Test
    fun signedOutLiveInstallsTheBundledSelection() = runBlocking {
        // With nobody signed in, the live catalog reports CACHE and lists the bundled channels in
        // this order.
        val state = repository.cached(CatalogKind.LIVE)
        assertEquals(CatalogSource.CACHE, state.source)
        assertEquals(listOf("VelviLia Kids", "VelviLia Noticias", "VelviLia Deportes"), names(CatalogKind.LIVE))
    }

    @Test
    fun signedInCatalogsComeFromThePanelAndAFailingPanelServesThemStale() = runBlocking {
        signIn()
        // Every kind, forced to refresh, must report NETWORK.
        for (kind in CatalogKind.entries) assertEquals(CatalogSource.NETWORK, repository.ensureSynced(kind, forceRefresh = true).source)
        assertTrue("Noche Adultos" in names(CatalogKind.LIVE) && "Misterios del Sur" in names(CatalogKind.SERIES))
        assertEquals(listOf("El Bosque Animado"), names(CatalogKind.MOVIES, CuratedCategory.KIDS))
        // The flag lives on the servers, which other tests also use, so finally resets it even if
        // an assertion fails.
        servers.panelDown = true
        try {
            // With the panel failing, a forced refresh reports STALE_CACHE and still lists the
            // four movies from the last sync.
            assertEquals(CatalogSource.STALE_CACHE, repository.ensureSynced(CatalogKind.MOVIES, forceRefresh = true).source)
            assertEquals(4, names(CatalogKind.MOVIES).size)
        } finally {
            servers.panelDown = false
        }
    }

    @Test
    fun withOnlyAProviderMoviesSyncFromItThroughTheTaxonomy() = runBlocking {
        // Only a provider session is saved, with no account sign-in, so the movie sync reads from
        // the provider.
        ProviderStore(context).save(XtreamClient().authenticate(provider))
        assertEquals(CatalogSource.NETWORK, repository.ensureSynced(CatalogKind.MOVIES).source)
        assertEquals(listOf("La Gran Aventura"), names(CatalogKind.MOVIES, CuratedCategory.ACTION))
        // KIDS terms outrank COMEDY, so "Familia" in the name wins over the "Comedias" category.
        assertEquals(listOf("Risas en Familia", "El Bosque Animado"), names(CatalogKind.MOVIES, CuratedCategory.KIDS))
        val batches = mutableListOf<LibraryItem>()
        // Batches reach the lambda as they are accepted. Five streams are inspected and four
        // accepted, so one is dropped.
        val result = XtreamClient().streamFilteredCatalog(provider, CatalogKind.LIVE) { batches += it }
        assertEquals(StreamSyncResult(inspected = 5, accepted = 4), result)
        val tyc = batches.first { it.name == "TyC Sports HD" }
        // The "AR | Deportes" provider category reads as national before sports.
        assertEquals(CuratedCategory.NATIONAL to StreamQuality.HD, tyc.category to tyc.quality)
        // A provider category naming an interior region maps to INTERIOR.
        assertEquals(CuratedCategory.INTERIOR, batches.first { it.name == "Canal Córdoba" }.category)
        // "+" survives normalizing for "18+", and " ar " takes a whole word, not the end of "star".
        assertEquals(CuratedCategory.ADULT, LibraryTaxonomy.classify(CatalogKind.LIVE, "Noche 18+", "Variedades").category)
        assertEquals(CuratedCategory.CINEMA, LibraryTaxonomy.classify(CatalogKind.LIVE, "Star Channel", "Cine").category)
    }

    @Test
    fun xtreamClientReadsTheProviderAndTheCatalogCacheKeepsIt() = runBlocking {
        val client = XtreamClient()
        // The URL is passed without its scheme and with a player_api.php path and query;
        // authenticate must still return the plain provider URL.
        val session = client.authenticate(provider.copy(serverUrl = servers.providerUrl.removePrefix("http://") + "/player_api.php?x=1"))
        assertEquals(servers.providerUrl, session.credentials.serverUrl)
        assertEquals("America/Argentina/Buenos_Aires", session.serverTimezone)
        // A wrong password fails with this message and does not return a session.
        val refused = runCatching { client.authenticate(provider.copy(password = "mal")) }.exceptionOrNull()
        assertEquals("Usuario del proveedor inválido.", refused?.message)
        val snapshot = client.fetchCatalog(provider, CatalogKind.LIVE)
        assertEquals(5, snapshot.totalItems)
        assertEquals("Sin título", snapshot.preview.last().name)
        // CatalogCache must round-trip the snapshot together with updatedAt 42.
        CatalogCache(context).save(snapshot, updatedAt = 42)
        assertEquals(CachedCatalog(snapshot, 42), CatalogCache(context).load(CatalogKind.LIVE))
        val series = client.fetchSeriesDetails(provider, "3001", "x")
        // Seasons come back in order, each with its episode numbers: two in season 1 and one in
        // season 2.
        assertEquals(listOf("Temporada 1" to listOf(1, 2), "Temporada 2" to listOf(1)), series.seasons.map { s -> s.name to s.episodes.map { it.episodeNumber } })
        assertEquals("Tres amigos cruzan la cordillera en busca de un tesoro.", client.fetchVodMetadata(provider, "2001", "x").plot)
        assertEquals("http://panel.example/", XtreamClient.normalizeServerUrl(" panel.example/get.php?username=a "))
        assertTrue(runCatching { XtreamClient.normalizeServerUrl("  ") }.isFailure)
    }

    @Test
    fun recentHistoryBecomesPlayableAgain() = runBlocking {
        val played = PlaybackItem("2001", "La Gran Aventura", Uri.parse("${servers.providerUrl}/movie/a/b/2001.wav"), PlaybackType.MOVIE, false, "wav")
        repository.record(played)
        val entry = repository.recent(PlaybackType.MOVIE).single()
        // When history keeps a playback URL, fromHistory reuses it unchanged.
        assertEquals(played.uri, PlaybackItemFactory.fromHistory(entry, provider).uri)
        // Without one, the URL is rebuilt from the provider credentials, the movie path, the id
        // and the extension, ending in /2001.wav.
        val rebuilt = PlaybackItemFactory.fromHistory(entry.copy(playbackUrl = null), provider)
        assertEquals("${servers.providerUrl}/movie/prov_demo/prov_pass/2001.wav", rebuilt.uri.toString())
        // recent filters by type, so the movie does not show under LIVE.
        assertTrue(repository.recent(PlaybackType.LIVE).isEmpty())
    }

    @Test
    fun parentalControlsGuardKidsAdultsAndThePin() {
        val store = ParentalControlsStore(context)
        // A two-digit PIN is refused, while a four-digit one turns kids mode on.
        assertTrue(runCatching { store.enableKids("12") }.isFailure)
        assertTrue(store.enableKids("1234").kidsMode)
        assertEquals("PIN incorrecto.", runCatching { store.switchProfile(ViewingProfile.NORMAL, "9999") }.exceptionOrNull()?.message)
        assertEquals("PIN actual incorrecto.", runCatching { store.changePin("0000", "5678") }.exceptionOrNull()?.message)
        // changePin needs the current PIN. Afterwards the old PIN fails for enableAdultContent and
        // only the new one works.
        store.changePin("1234", "5678")
        assertFalse(store.disableKids("5678").kidsMode)
        assertEquals("PIN incorrecto.", runCatching { store.enableAdultContent("1234") }.exceptionOrNull()?.message)
        assertTrue(store.enableAdultContent("5678").adultContentVisible)
    }
}
