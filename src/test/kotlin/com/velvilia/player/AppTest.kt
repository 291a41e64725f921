/*
 * Runs the whole app through MainActivity under a Compose test rule, finds screens by their
 * Spanish texts, and checks UrbeAccountStore and LibraryRepository afterwards. Each test signs in
 * with the Fixture helpers, which advance the clock after every step. Activity recreation checks
 * what survives a restart. The parental tests create PINs under Mi cuenta, then check how Kids and
 * adult content change the catalog, search and playback.
 */
package com.velvilia.player

import android.content.Context
import android.text.InputType
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velvilia.player.Fixture.await
import com.velvilia.player.Fixture.shows
import com.velvilia.player.Fixture.signIn
import com.velvilia.player.Fixture.tap
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.CuratedCategory
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.UrbeAccountStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import androidx.test.espresso.Espresso
import com.velvilia.player.Fixture.type
import org.junit.Test
import org.junit.runner.RunWith

/** Sign-in, terms, account and parental jobs through MainActivity, in either flavor. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    /**
     * Reading the lazy servers in a field initializer starts them before the rule launches the
     * activity.
     */
    private val servers = Fixture.servers

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use fetches the application context afresh.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun signInNeedsBothFieldsAndShowsReadableErrors() {
        assertTrue(shows(rule, "Completá tus datos"))
        // accept = false stops right after Ingresar, so the password field can still hold focus
        // for the keyboard check below.
        signIn(rule, password = "mala", accept = false)
        // The keyboard is told the focused field holds a password, so it neither suggests nor learns it.
        val editor = EditorInfo().also { rule.activity.window.decorView.findFocus().onCreateInputConnection(it) }
        // Masking with TYPE_MASK_VARIATION compares only the variation bits, because inputType
        // also carries the class bits.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, editor.inputType and InputType.TYPE_MASK_VARIATION)
        await(rule, "Usuario o contraseña incorrectos.")
        // The second attempt starts from a fresh activity.
        rule.activityRule.scenario.recreate()
        signIn(rule, "vencido", "vencido1234", accept = false)
        await(rule, "Renová tu plan", substring = true)
        // Neither failed sign-in may leave a token behind.
        assertNull(UrbeAccountStore(context).token())
    }

    @Test
    fun aStoredSessionReopensSignedInUnlessThePanelRefusesIt() {
        signIn(rule)
        val store = UrbeAccountStore(context)
        assertNotNull(store.token())
        rule.activityRule.scenario.recreate()
        await(rule, "Inicio")
        // After a restart with a stored session, the terms are not asked again.
        assertFalse(shows(rule, "Aceptar"))
        // A panel that can't be reached keeps the stored session.
        System.setProperty("velvilia.api.url", "http://127.0.0.1:1/")
        rule.activityRule.scenario.recreate()
        Fixture.advance(rule, 2000)
        // The setting is restored right after the 2 s wait so that later recreations reach the
        // panel again.
        System.setProperty("velvilia.api.url", servers.panelUrl)
        assertTrue(shows(rule, "Inicio") && store.token() != null)
        // A token the panel refuses signs out with the panel's message.
        store.save("rechazado", store.account()!!)
        rule.activityRule.scenario.recreate()
        await(rule, "La sesión venció. Ingresá de nuevo.")
        assertNull(store.token())
    }

    @Test
    fun decliningTermsReturnsToSignIn() {
        signIn(rule, accept = false)
        await(rule, "Rechazar")
        tap(rule, "Rechazar")
        await(rule, "Completá tus datos")
        assertNull(UrbeAccountStore(context).token())
    }

    @Test
    fun accountShowsThePanelAccountAndSignOutClearsTheLibrary() {
        signIn(rule)
        tap(rule, "Películas")
        await(rule, "La Gran Aventura")
        tap(rule, "Mi cuenta")
        await(rule, "Cuenta Demo")
        assertTrue(shows(rule, "Plan Full") && shows(rule, "@demo"))
        Fixture.advance(rule, 1000)
        tap(rule, "Cerrar sesión")
        await(rule, "Completá tus datos")
        assertNull(UrbeAccountStore(context).token())
        // Reads the local library directly across all movie categories. Zero proves that sign-out
        // emptied it rather than only hiding it.
        assertEquals(0, runBlocking { LibraryRepository(context).count(CatalogKind.MOVIES, CuratedCategory.ALL, null) })
    }

    @Test
    fun kidsNeedsAPinAndLimitsTheCatalogToKids() {
        signIn(rule)
        tap(rule, "Mi cuenta")
        tap(rule, "Administrar")
        type(rule, "Crear PIN parental", "1234")
        tap(rule, "Activar")
        await(rule, "Kids activado")
        tap(rule, "Películas")
        await(rule, "El Bosque Animado")
        // With Kids on, the catalog shows the kids title and hides the other one.
        assertFalse(shows(rule, "La Gran Aventura"))
        tap(rule, "Mi cuenta")
        tap(rule, "Administrar")
        // The PIN created above is 1234, so 9999 must be rejected.
        type(rule, "PIN actual", "9999")
        tap(rule, "Desactivar")
        await(rule, "PIN incorrecto.")
    }

    @Test
    fun adultPlaybackAsksThePinOncePerSession() {
        signIn(rule)
        tap(rule, "TV en vivo")
        await(rule, "Deportes Uno HD")
        tap(rule, "Mi cuenta")
        tap(rule, "Activar adultos")
        type(rule, "Crear PIN parental", "4321")
        tap(rule, "Activar")
        await(rule, "Adultos activo")
        // Two rounds: the first must ask for the PIN, and the second must play straight away
        // because the PIN is remembered for the session.
        repeat(2) { time ->
            tap(rule, "Buscar")
            type(rule, "Nombre del canal o título de película/serie", "Noche")
            await(rule, "Noche Adultos")
            tap(rule, "Noche Adultos")
            if (time == 0) {
                await(rule, "Contenido para adultos")
                type(rule, "PIN parental", "4321")
                tap(rule, "Reproducir")
            }
            // In both rounds the PIN dialog must be gone before the player is checked.
            assertFalse(shows(rule, "Contenido para adultos"))
            // The TV player opens on the picture alone; its first OK shows what plays.
            if (!BuildConfig.IS_MOBILE) key(rule, android.view.KeyEvent.KEYCODE_DPAD_CENTER)
            await(rule, "EN VIVO")
            Espresso.pressBack()
            // Lets the app settle after Back before the next round searches again.
            Fixture.advance(rule, 500)
        }
    }
}
