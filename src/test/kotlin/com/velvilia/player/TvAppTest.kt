/*
 * Runs the app under the TV screen qualifier with touch mode off, so focus and D-pad keys drive it
 * as a remote would. Tests mix Fixture taps with key events and advance, which moves test time
 * forward so that delayed work settles, such as the focused channel's preview or a toast. It
 * covers live filtering with a preview, a movie's provider plot and resume, series seasons, and a
 * favorite plus a report reaching the servers' received log.
 */
package com.velvilia.player

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.velvilia.player.Fixture.advance
import com.velvilia.player.Fixture.await
import com.velvilia.player.Fixture.shows
import com.velvilia.player.Fixture.signIn
import com.velvilia.player.Fixture.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The TV shell: catalogs with live preview, details with favorite and report, on the remote. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TV_SCREEN)
class TvAppTest {
    /**
     * Touch mode is switched off while the instance is built, before the rule launches the
     * activity, so the screen starts in non-touch mode as a remote-driven TV would.
     */
    private val servers = Fixture.servers.also { InstrumentationRegistry.getInstrumentation().setInTouchMode(false) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun focus(text: String) {
        // Takes the first node with the text, even if the label appears more than once, and
        // requests focus through semantics as moving the remote would. It then advances 300 ms so
        // that focus-driven changes settle.
        rule.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.RequestFocus)
        advance(rule, 300)
    }

    @Test
    fun liveFiltersNarrowAndAFocusedChannelPreviewsThenOpens() {
        signIn(rule)
        tap(rule, "TV en vivo")
        await(rule, "Deportes Uno HD")
        tap(rule, "Deportes")
        advance(rule, 500)
        assertFalse(shows(rule, "Noticias 24"))
        focus("Deportes Uno HD")
        // Waits 1.5 s for the focused channel's preview, whose line joins the name and the current
        // program with " · ".
        advance(rule, 1_500)
        assertTrue(shows(rule, "Deportes Uno HD · Fútbol en vivo"))
        key(rule, KeyEvent.KEYCODE_DPAD_CENTER)
        advance(rule, 1_000)
        // The player opens on the picture alone; the first OK shows what plays.
        key(rule, KeyEvent.KEYCODE_DPAD_CENTER)
        await(rule, "EN VIVO")
        assertTrue(shows(rule, "Deportes Uno HD"))
        // From the open player, Down followed by OK picks the next channel, expected to be
        // "Deportes Dos".
        key(rule, KeyEvent.KEYCODE_DPAD_DOWN)
        key(rule, KeyEvent.KEYCODE_DPAD_CENTER)
        await(rule, "Deportes Dos")
        key(rule, KeyEvent.KEYCODE_BACK)
        // Back closes the player and returns to the list, where the channel shows again.
        await(rule, "Deportes Uno HD")
    }

    @Test
    fun aMovieShowsTheProviderPlotPlaysAndResumes() {
        signIn(rule)
        tap(rule, "Películas")
        await(rule, "La Gran Aventura")
        tap(rule, "La Gran Aventura")
        await(rule, "Tres amigos cruzan la cordillera en busca de un tesoro.")
        tap(rule, "Reproducir")
        advance(rule, 1_000)
        // As on the live player, the first OK reveals the overlay that names the type, here
        // "PELÍCULA".
        key(rule, KeyEvent.KEYCODE_DPAD_CENTER)
        await(rule, "PELÍCULA")
        playPast10s(rule)
        key(rule, KeyEvent.KEYCODE_BACK)
        await(rule, "Reanudar desde", substring = true)
    }

    @Test
    fun aSeriesShowsSeasonsAndPlaysAnEpisode() {
        signIn(rule)
        tap(rule, "Series")
        await(rule, "Misterios del Sur")
        tap(rule, "Misterios del Sur")
        // Season 1 episodes are listed before "Temporada 2" is chosen.
        await(rule, "1. El faro")
        tap(rule, "Temporada 2")
        await(rule, "1. El regreso")
        tap(rule, "1. El regreso")
        advance(rule, 1_000)
        key(rule, KeyEvent.KEYCODE_DPAD_CENTER)
        await(rule, "EPISODIO")
    }

    @Test
    fun favoriteShowsOnHomeAndAReportReachesThePanel() {
        signIn(rule)
        tap(rule, "Películas")
        await(rule, "Risas en Familia")
        tap(rule, "Risas en Familia")
        await(rule, "Agregar a favoritos")
        tap(rule, "Agregar a favoritos")
        await(rule, "En favoritos")
        tap(rule, "Reportar")
        await(rule, "¿Qué problema tiene?")
        tap(rule, "No funciona")
        advance(rule, 1_000)
        // ShadowToast returns the text of the last toast that Robolectric recorded.
        assertEquals("Reporte enviado. Gracias.", ShadowToast.getTextOfLatestToast())
        // Both panel calls, the report with its reason and the favorite flag, must appear in the
        // servers' log.
        assertTrue("reports m2 No funciona" in servers.received && "favorites m2 true" in servers.received)
        key(rule, KeyEvent.KEYCODE_BACK)
        tap(rule, "Inicio")
        await(rule, "Seguir mirando")
        // Home is a scrolling list, and the favorites row can sit off screen, so the first
        // scrollable node is scrolled until a "Favoritos" node is reached.
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Favoritos"))
        await(rule, "Risas en Familia")
    }
}
