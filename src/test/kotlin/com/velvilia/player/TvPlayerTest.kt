/*
 * Mounts PlaybackScreen directly on MainActivity with a queue built in the test, then drives it
 * only with remote keys under the TV qualifier. open sets the content and waits one second of test
 * time. exited records the exit callback, so a test can tell a Back that closes a panel from a
 * Back that leaves the player. clock reads the timeline text to check seeks in whole seconds. The
 * tests cover live zapping and the guide, the VOD timeline's preview and commit, the menu panels,
 * the save on leaving, and an error message with retry.
 */
package com.velvilia.player

import android.net.Uri
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.velvilia.player.Fixture.advance
import com.velvilia.player.Fixture.await
import com.velvilia.player.Fixture.shows
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.playback.PlaybackItem
import com.velvilia.player.playback.PlaybackQueue
import com.velvilia.player.playback.PlaybackScreen
import com.velvilia.player.playback.PlaybackType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The TV player on the remote: channels and guide, the VOD timeline and panels, errors. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TV_SCREEN)
class TvPlayerTest {
    /**
     * Touch mode is turned off before the rule launches the activity, so keys move focus as a
     * remote does.
     */
    private val servers = Fixture.servers.also { InstrumentationRegistry.getInstrumentation().setInTouchMode(false) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Set by the exit lambda passed in open. JUnit builds a new instance for each test, so the
     * flag starts false every time.
     */
    private var exited = false

    /**
     * Builds live channel n with id "l"+n and a stream path ending in 100n.ts; n = 2 gives
     * 1002.ts. The current program gives the overlay and guide some text to show.
     */
    private fun channel(n: Int, name: String) = PlaybackItem(
        "l$n", name, Uri.parse("${servers.providerUrl}/live/prov_demo/prov_pass/100$n.ts"), PlaybackType.LIVE, true, "ts",
        currentProgram = "Programa de $name",
    )

    private val movie = PlaybackItem("m1", "La Gran Aventura", Uri.parse("${servers.providerUrl}/movie/prov_demo/prov_pass/2001.wav"), PlaybackType.MOVIE, false, "wav")

    private fun open(vararg items: PlaybackItem) {
        // The queue starts at its first item, and the exit lambda only sets exited.
        rule.runOnUiThread { rule.activity.setContent { PlaybackScreen(PlaybackQueue(items.toList(), 0), null, {}, { exited = true }) } }
        // One second of test time lets the player set up before keys arrive.
        advance(rule, 1_000)
    }

    private fun key(code: Int) = key(rule, code)

    /** The position the timeline shows, in seconds. */
    private fun clock(): Int {
        // Reads the semantics tree up to five times without waiting in between and returns the
        // first text that matches "mm:ss / 20:00". It fails if none is found, so it only works on
        // this 20-minute title.
        val text = Regex("(\\d\\d):(\\d\\d) / 20:00").let { pattern ->
            (0 until 5).firstNotNullOfOrNull {
                rule.onAllNodes(androidx.compose.ui.test.hasText(" / 20:00", substring = true)).fetchSemanticsNodes()
                    .flatMap { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text] }
                    .firstNotNullOfOrNull { pattern.find(it.text) }
            }
        } ?: error("No clock on screen")
        // Converts minutes and seconds to seconds; for example, "03:25" gives 3 * 60 + 25 = 205.
        return text.groupValues[1].toInt() * 60 + text.groupValues[2].toInt()
    }

    @Test
    fun channelsChangeWithUpDownOkShowsThenPausesAndTheGuideTunes() {
        open(channel(1, "Canal Uno"), channel(2, "Canal Dos"), channel(3, "Canal Tres"))
        // The player opens on the picture alone, so the channel name is hidden until the first OK.
        assertFalse(shows(rule, "Canal Uno"))
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        await(rule, "Canal Uno")
        await(rule, "Pausa")
        // A second OK pauses playback, and "Reproducir" is offered in place of "Pausa".
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        await(rule, "Reproducir")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        await(rule, "Canal Dos")
        // With channel 2 playing, the guide opens. Down moves to the next row, and Right moves to
        // that row's next program, labelled "En 30 min". OK there closes the guide, and the next
        // OK must show "Canal Tres".
        key(KeyEvent.KEYCODE_GUIDE)
        await(rule, "Guía en vivo")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        await(rule, "En 30 min")
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(shows(rule, "Guía en vivo"))
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        await(rule, "Canal Tres")
        key(KeyEvent.KEYCODE_GUIDE)
        // The first Back closes the guide without leaving the player; only the second Back exits.
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(shows(rule, "Guía en vivo") || exited)
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(exited)
    }

    @Test
    fun movieTimelinePreviewsCommitsSeeksPanelsAndSavesOnLeaving() {
        open(movie)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        await(rule, " / 20:00", substring = true)
        // Down focuses the button row, then the timeline, whose preview holds still while it plays.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        // "Ir a" appears once the timeline holds focus.
        await(rule, "Ir a", substring = true)
        val start = clock()
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        // The expected value assumes Left moves the preview 10 s back, clamped at zero, and Down
        // moves it 60 s forward. From a start of 5 s that gives 0 + 60 = 60, and from 25 s it
        // gives 15 + 60 = 75. The clock must show exactly that before OK.
        val committed = (start - 10).coerceAtLeast(0) + 60
        assertEquals(committed, clock())
        // OK commits the jump, and the "Ir a" hint leaves the screen.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(shows(rule, "Ir a", substring = true))
        val landed = clock()
        // Allows up to 20 s of playback after the jump before the clock is read.
        assertTrue("landed at $landed", landed in committed..committed + 20)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Right on the playing timeline must move the clock 30 to 50 s past where the jump landed.
        assertTrue(clock() in landed + 30..landed + 50)
        // The first Menu opens the panel listing "Audio", and the second shows a line containing
        // "Desactivados".
        key(KeyEvent.KEYCODE_MENU)
        await(rule, "Audio")
        key(KeyEvent.KEYCODE_MENU)
        await(rule, "Desactivados", substring = true)
        // The first Back closes the panel without exiting; the second exits, and 500 ms gives the
        // save time to happen.
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(shows(rule, "Desactivados", substring = true) || exited)
        key(KeyEvent.KEYCODE_BACK)
        advance(rule, 500)
        assertTrue(exited)
        val saved = runBlocking { LibraryRepository(ApplicationProvider.getApplicationContext()).position(movie) }
        // The stored position must be at least 30 s past the landing, in ms; landing at 62 s
        // requires at least 92_000.
        assertTrue("saved $saved", saved >= (landed + 30) * 1000L)
    }

    @Test
    fun aFailingStreamShowsItsMessageAndOkRetries() {
        // Copies the movie with a new id and a URL under "/nada/" that the test expects to fail.
        open(movie.copy(id = "m9", uri = Uri.parse("${servers.providerUrl}/nada/9.wav")))
        // Waits up to 60 s for the error to surface.
        await(rule, "La señal no está disponible ahora.", substring = true, seconds = 60)
        // OK clears the message and retries, and the retry must fail the same way.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(shows(rule, "La señal no está disponible ahora.", substring = true))
        await(rule, "La señal no está disponible ahora.", substring = true, seconds = 60)
    }
}
