/*
 * Drives the phone build of MainActivity through sign-in and taps on its Spanish labels, checking
 * live channels, movies, series and favorites as a user would see them. Each test starts with
 * signIn and then alternates tap and await from Fixture, so each step waits until its target text
 * is on screen before the next one runs. shows gives an immediate check without waiting. The
 * Fixture servers log the requests they receive, so a test can assert on calls that never show on
 * screen, such as the favorite flag.
 */
package com.velvilia.player

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velvilia.player.Fixture.await
import com.velvilia.player.Fixture.shows
import com.velvilia.player.Fixture.signIn
import com.velvilia.player.Fixture.tap
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The phone shell, its details and its player, as a user taps through them. */
@RunWith(AndroidJUnit4::class)
class MobileAppTest {
    /**
     * Read when JUnit builds the test instance, before any test runs. Only
     * aFavoriteReachesThePanelAndHome reads servers.received here.
     */
    private val servers = Fixture.servers

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun liveListNarrowsByChipAndPlaysAChannel() {
        signIn(rule)
        tap(rule, "TV en vivo")
        await(rule, "Deportes Uno HD")
        tap(rule, "Nacionales")
        await(rule, "Noticias 24")
        // After the "Nacionales" chip is tapped, the sports channel must disappear, which shows
        // that the chip narrows the list and does not add to it.
        assertFalse(shows(rule, "Deportes Uno HD"))
        tap(rule, "Deportes")
        await(rule, "Deportes Uno HD")
        tap(rule, "Deportes Uno HD")
        await(rule, "EN VIVO")
        // "Pausa" is offered once the player reports it is playing the provider's stream.
        await(rule, "Pausa")
        // "Siguiente" moves to the next channel in list order, and "Deportes Dos" is expected to
        // follow.
        tap(rule, "Siguiente")
        await(rule, "Deportes Dos")
    }

    @Test
    fun aMovieResumesAndShowsUnderContinueWatching() {
        signIn(rule)
        tap(rule, "Películas")
        await(rule, "La Gran Aventura")
        tap(rule, "La Gran Aventura")
        await(rule, "Reproducir")
        tap(rule, "Reproducir")
        // LibraryStoreTest shows that a position of 9_999 ms is stored as 0, so playback has to
        // pass ten seconds before "Reanudar desde" can appear.
        playPast10s(rule)
        Espresso.pressBack()
        // Matched as a substring because the label continues past these words.
        await(rule, "Reanudar desde", substring = true)
        tap(rule, "Inicio")
        Espresso.pressBack()
        await(rule, "Seguir mirando")
        await(rule, "La Gran Aventura")
    }

    @Test
    fun aSeriesShowsItsSeasonsAndPlaysAnEpisode() {
        signIn(rule)
        tap(rule, "Series")
        await(rule, "Misterios del Sur")
        tap(rule, "Misterios del Sur")
        await(rule, "Temporada 2")
        tap(rule, "Temporada 2")
        await(rule, "1. El regreso")
        assertFalse(shows(rule, "1. El faro"))
        tap(rule, "1. El regreso")
        await(rule, "El regreso", substring = true)
        playPast10s(rule)
    }

    @Test
    fun aFavoriteReachesThePanelAndHome() {
        signIn(rule)
        tap(rule, "Películas")
        await(rule, "Risas en Familia")
        tap(rule, "Risas en Familia")
        await(rule, "Agregar a favoritos")
        tap(rule, "Agregar a favoritos")
        await(rule, "En favoritos")
        // The favorite is also checked on the server side: servers.received must hold the entry
        // for id m2 with the flag set to true.
        assertTrue("favorites m2 true" in servers.received)
        Espresso.pressBack()
        tap(rule, "Inicio")
        await(rule, "Risas en Familia")
    }
}
