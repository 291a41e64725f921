/*
 * Mounts VlcVodPlaybackScreen directly on MainActivity for one movie, skipping navigation, and
 * checks the picture layout, the clock, a +30 s seek and the position saved on exit. The exit
 * callback only sets a local flag. Afterwards a new LibraryRepository reads back what the screen
 * stored.
 */
package com.velvilia.player

import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.core.view.allViews
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velvilia.player.Fixture.advance
import com.velvilia.player.Fixture.await
import com.velvilia.player.Fixture.tap
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.playback.PlaybackItem
import com.velvilia.player.playback.PlaybackType
import com.velvilia.player.playback.VlcVodPlaybackScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.videolan.libvlc.util.VLCVideoLayout

/** The VLC player the phone falls back to: it plays, seeks from its buttons and saves on leaving. */
@RunWith(AndroidJUnit4::class)
class MobileVlcTest {
    private val servers = Fixture.servers

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun vlcPlaysSeeksAndSavesThePosition() {
        // The item is a movie with id m2, so the screen stores a resume position; LibraryStoreTest
        // shows that live items keep none.
        val movie = PlaybackItem("m2", "Risas en Familia", Uri.parse("${servers.providerUrl}/movie/prov_demo/prov_pass/2002.wav"), PlaybackType.MOVIE, false, "wav")
        var exited = false
        // setContent has to run on the UI thread, and it replaces whatever the activity was
        // showing.
        rule.runOnUiThread { rule.activity.setContent { VlcVodPlaybackScreen(movie) { exited = true } } }
        await(rule, "Pausa")
        // The picture's layout is shown under the controls.
        assertTrue(rule.activity.window.decorView.allViews.any { it is VLCVideoLayout })
        await(rule, "00:01 / 20:00")
        tap(rule, "+30 s")
        // From 00:01, a +30 s seek gives 00:31. The match is a substring because the clock keeps
        // running.
        await(rule, "00:31 / 20:00", substring = true)
        tap(rule, "Salir")
        // Gives the exit path 500 ms of test time to save before the flag and the store are read.
        advance(rule, 500)
        assertTrue(exited)
        val saved = runBlocking { LibraryRepository(ApplicationProvider.getApplicationContext()).position(movie) }
        // The seek lands at 31 s, and a little more plays before leaving, so the stored value is
        // expected between 31_000 and 40_000 ms.
        assertTrue("saved $saved", saved in 31_000..40_000)
    }
}
