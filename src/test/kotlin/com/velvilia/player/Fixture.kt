package com.velvilia.player

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.velvilia.stubs.StandInServers
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in servers every test shares, started once and pointed at by the panel setting; a test
 * class touches them in a field so they run before its activity starts.
 */
object Fixture {
    val servers: StandInServers by lazy { StandInServers.start() }

    /**
     * Moves the app's clock on while its network and player threads run, at most 2.5 times as fast
     * as real time on any machine, so the stand-in's paced streams stay ahead of the players.
     */
    fun advance(rule: ComposeTestRule, ms: Long) {
        // Whole 100 ms steps, at least one. For example, 250 ms runs 2 steps and 50 ms runs 1.
        repeat((ms / 100).toInt().coerceAtLeast(1)) {
            val started = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The compose test clock drives the delays of the app's effects.
            rule.mainClock.advanceTimeBy(100)
            // Each step lasts at least 40 ms of real time, with a floor of 5 ms of sleep. That
            // caps the app at 100 ms per 40 ms, or 2.5 times real speed.
            Thread.sleep((40 - (System.nanoTime() - started) / 1_000_000).coerceAtLeast(5))
        }
    }

    /** Advances until the text shows, failing after a while. */
    fun await(rule: ComposeTestRule, text: String, substring: Boolean = false, seconds: Int = 20) {
        // Checks before each advance, so text already present returns at once. At 200 ms per
        // round, 20 seconds means 100 rounds.
        repeat(seconds * 5) {
            if (rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()) return
            advance(rule, 200)
        }
        // On failure, lists every text in the unmerged tree to show what was on screen instead.
        error("'$text' did not show; the screen has: " + rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts))
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    fun shows(rule: SemanticsNodeInteractionsProvider, text: String, substring: Boolean = false): Boolean =
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    fun tap(rule: ComposeTestRule, text: String) {
        // Clicks the first match and fails if none exists.
        rule.onAllNodesWithText(text)[0].performClick()
        advance(rule, 300)
    }

    fun type(rule: ComposeTestRule, label: String, text: String) {
        // Replaces the field's whole content rather than appending.
        rule.onAllNodes(hasText(label))[0].performTextReplacement(text)
        advance(rule, 200)
    }

    /** Signs in as the user would; with accept, also accepts the terms and waits for Home. */
    fun signIn(rule: ComposeTestRule, username: String = "demo", password: String = "demo1234", accept: Boolean = true) {
        type(rule, "Usuario", username)
        type(rule, "Contraseña", password)
        tap(rule, "Ingresar")
        // Without accept, this returns right after the tap, without waiting for any result.
        if (!accept) return
        await(rule, "Aceptar")
        tap(rule, "Aceptar")
        await(rule, "Inicio")
    }
}

/** A landscape TV screen for the TV flavor's tests. */
const val TV_SCREEN = "w960dp-h540dp-land-television"

/** Presses a remote key as the activity receives it. */
fun key(rule: ComposeTestRule, code: Int) {
    // Only works with an AndroidComposeTestRule; any other rule fails the cast.
    val activity = (rule as androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>).activity
    rule.runOnUiThread {
        // Down then up, as one full press.
        activity.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code))
    }
    Fixture.advance(rule, 300)
}

/**
 * Waits until a VOD player's clock (mm:ss / 20:00) is past ten seconds; when the controls have
 * hidden, a tap on the phone or an OK on the TV shows the clock again.
 */
fun playPast10s(rule: ComposeTestRule) {
    // 100 rounds of 300 ms give the player 30 seconds of app time.
    repeat(100) {
        val clock = Fixture.shows(rule, " / 20:00", substring = true)
        // Past ten seconds means no "00:0" prefix remains. For example, "00:09 / 20:00" keeps
        // waiting and "00:10 / 20:00" returns.
        if (clock && !Fixture.shows(rule, "00:0", substring = true)) return
        if (!clock && BuildConfig.IS_MOBILE) rule.onRoot().performClick()
        if (!clock && !BuildConfig.IS_MOBILE) key(rule, android.view.KeyEvent.KEYCODE_DPAD_CENTER)
        Fixture.advance(rule, 300)
    }
    error("The player did not get past 10 s")
}
