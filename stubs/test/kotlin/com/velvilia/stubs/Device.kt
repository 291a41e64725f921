// The start: runs the app under Robolectric (the phone or TV host) against the stand-in servers and
// plays a steps file: `type <field label> <text>`, `tap <text>` (no text: the middle of the screen),
// `key <name>`, `back`, `wait <ms>`, `shot <file.png>`, `screen`, `restart`. After each step it
// prints the texts on screen and a toast shown since the last step.
// Run it with `mvn -B test -Dtest=Device -Dsteps=stubs/steps/mobile.txt` (add -Dflavor=tv for TV).
package com.velvilia.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velvilia.player.BuildConfig
import com.velvilia.player.Fixture
import com.velvilia.player.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Device {
    private val host = HostRule()
    private val app = AppRule()
    private val compose = AndroidComposeTestRule(app) { it.activity }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun run() {
        val steps = File(System.getProperty("steps") ?: error("Pass -Dsteps=<steps file>")).readLines()
        advance(1_000)
        println("== start (${BuildConfig.FLAVOR})")
        printScreen()
        var toasts = ShadowToast.shownToastCount()
        steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { step ->
            println("== $step")
            val verb = step.substringBefore(' ')
            val rest = step.substringAfter(' ', "")
            when (verb) {
                "type" -> {
                    val (label, text) = splitLabel(rest)
                    compose.onAllNodes(hasText(label))[0].performTextInput(text)
                }
                "tap" -> if (rest.isEmpty()) compose.onRoot().performClick()
                    else compose.onAllNodesWithText(rest, useUnmergedTree = false)[0].performClick()
                "key" -> key(rest)
                "back" -> Espresso.pressBackUnconditionally()
                "wait" -> advance(rest.toLong())
                "shot" -> shot(rest)
                "screen" -> Unit
                "restart" -> app.restart()
                else -> error("Unknown step: $step")
            }
            advance(300)
            printScreen()
            if (ShadowToast.shownToastCount() > toasts) println("toast: " + ShadowToast.getTextOfLatestToast())
            toasts = ShadowToast.shownToastCount()
        }
    }

    /** A label that is also the start of the text is written in quotes: type "Usuario" demo. */
    private fun splitLabel(rest: String): Pair<String, String> =
        if (rest.startsWith('"')) rest.drop(1).substringBefore('"') to rest.substringAfter("\" ")
        else rest.substringBefore(' ') to rest.substringAfter(' ')

    private fun key(name: String) {
        val aliases = mapOf("up" to "DPAD_UP", "down" to "DPAD_DOWN", "left" to "DPAD_LEFT", "right" to "DPAD_RIGHT", "ok" to "DPAD_CENTER")
        val code = KeyEvent.keyCodeFromString("KEYCODE_" + (aliases[name.lowercase()] ?: name.uppercase()))
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "Unknown key: $name" }
        compose.runOnUiThread {
            // Goes straight to the activity, skipping the input stages a real key press passes
            // through first.
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
    }

    /** Lets the app's clock, its network threads and its players move on, paced as in the tests. */
    private fun advance(ms: Long) {
        Fixture.advance(compose, ms)
        compose.waitForIdle()
    }

    private fun shot(path: String) {
        val file = File(path).absoluteFile
        file.parentFile.mkdirs()
        // Drawn from the activity's window itself: captureToImage reaches a Java 21 call in
        // Robolectric on screens that hold a player surface.
        val bitmap = compose.runOnUiThread {
            val window = compose.activity.window.decorView
            Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bitmap.width}x${bitmap.height} -> $file")
    }

    private fun printScreen() {
        val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::textsOf)
        val focused = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Focused, true)).fetchSemanticsNodes()
            .flatMap(::textsOf).joinToString(" ")
        println("screen: " + texts.joinToString(" | ").replace('\n', ' ') + if (focused.isNotEmpty()) "\nfocus: $focused" else "")
    }

    private fun textsOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
            node.children.flatMap(::textsOf)

    /** MainActivity as the launcher opens it; restart closes it and opens it anew, keeping the app's data. */
    private class AppRule : ExternalResource() {
        private lateinit var scenario: ActivityScenario<MainActivity>

        val activity: MainActivity
            get() {
                lateinit var current: MainActivity
                scenario.onActivity { current = it }
                return current
            }

        override fun before() {
            scenario = ActivityScenario.launch(MainActivity::class.java)
        }

        fun restart() {
            scenario.close()
            before()
        }

        override fun after() = scenario.close()
    }

    /** Starts the stand-ins and sizes the host as a phone or, for the TV flavor, a landscape TV. */
    private class HostRule : ExternalResource() {
        private var servers: StandInServers? = null

        override fun before() {
            servers = StandInServers.start()
            RuntimeEnvironment.setQualifiers(if (BuildConfig.IS_MOBILE) "w411dp-h891dp-port" else "w960dp-h540dp-land-television")
            // A TV has no touch screen, so the D-pad focus shows from the start.
            if (!BuildConfig.IS_MOBILE) InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        }

        override fun after() {
            servers?.stop()
        }
    }
}
