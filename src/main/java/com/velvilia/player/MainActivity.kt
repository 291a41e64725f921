/*
 * Hosts the app's single activity and its Compose root, which picks one screen from state it
 * remembers: the sign-in screen while no account is held, then the terms screen until this user
 * has accepted them, then the phone or TV shell. A non-null playbackQueue puts a player in place
 * of the shell. Before starting, openLibrary and openLive both record the tab to return to, and
 * they hold adult items in protectedPlayback until the parental PIN dialog releases them. The
 * remembered MutableState objects are passed into shell callbacks and helper closures, which
 * change them to drive the next recomposition. readableAuthError maps network and cancellation
 * failures to fixed sign-in messages.
 */
package com.velvilia.player

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.util.Log
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.CuratedCategory
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.ParentalControlsStore
import com.velvilia.player.data.ParentalState
import com.velvilia.player.data.ProviderCredentials
import com.velvilia.player.data.TermsAcceptanceStore
import com.velvilia.player.playback.LivePreviewHandoff
import com.velvilia.player.playback.MobilePlaybackScreen
import com.velvilia.player.playback.PlaybackQueue
import com.velvilia.player.playback.PlaybackScreen
import com.velvilia.player.playback.VlcVodPlaybackScreen
import com.velvilia.player.ui.CatalogNavigationState
import com.velvilia.player.ui.InfoScreen
import com.velvilia.player.ui.LoginScreen
import com.velvilia.player.ui.MobileVelviLiaApp
import com.velvilia.player.ui.ParentalPinDialog
import com.velvilia.player.ui.TermsScreen
import com.velvilia.player.ui.TvVelviLiaApp
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Android entry point; all further state lives in the App composable, not in the activity.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Silence Media3 logging
        Log.setLogStackTraces(false)
        // Int.MAX_VALUE is above every level a message can have, so no Media3 message passes the
        // threshold.
        Log.setLogLevel(Int.MAX_VALUE)
        // TV builds are locked to landscape, while phone builds keep the system's orientation
        // handling.
        if (!BuildConfig.IS_MOBILE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        // Called before setContent, so the composed screens are drawn behind the system bars.
        enableEdgeToEdge()
        setContent {
            App(
                onException = {
                }
            )
        }
    }
}

/** The sections of the signed-in shells, in menu order. */
enum class Destination(val label: String) {
    Home("Inicio"),
    Live("TV en vivo"),
    Movies("Películas"),
    Series("Series"),
    Search("Buscar"),
    Account("Mi cuenta"),
}

/**
 * Root of the app: sign-in, then the terms, then the phone or TV shell, with the player on top
 * while a queue plays.
 */
@Composable
fun App(onException: (Throwable) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository already holds the account and provider stores and the panel client.
    val repository = remember { LibraryRepository(context) }
    val accountStore = repository.accountStore
    val providerStore = repository.store
    val termsStore = remember { TermsAcceptanceStore(context) }
    val parentalStore = remember { ParentalControlsStore(context) }
    val accountClient = repository.accountClient
    val livePreviewHandoff = remember { LivePreviewHandoff(context) }
    // Kept above the player, so leaving it returns to the card it was opened from.
    val catalogNavigation = remember { CatalogKind.entries.associateWith { CatalogNavigationState() } }

    // A stored account is read once when App is first composed, so a signed-in user skips
    // LoginScreen at once while the session check below still runs.
    val account = remember { mutableStateOf(accountStore.account()) }
    val providerSession = remember { mutableStateOf(providerStore.load()) }
    // Acceptance is looked up per username, so a different account sees TermsScreen again; with no
    // account it starts false.
    val termsAccepted = remember { mutableStateOf(account.value?.let { termsStore.accepted(it.username) } ?: false) }
    val authBusy = remember { mutableStateOf(false) }
    val authMessage = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf(Destination.Home) }
    val selectedMovie = remember { mutableStateOf<LibraryItem?>(null) }
    val selectedSeries = remember { mutableStateOf<LibraryItem?>(null) }
    // Nullable because the shell falls back to parentalStore.state() when this holds null.
    val parentalState = remember { mutableStateOf<ParentalState?>(parentalStore.state()) }
    // Only in memory, so after one correct PIN, adult items play without asking until App is
    // composed anew.
    val adultPlaybackUnlocked = remember { mutableStateOf(false) }
    // The tab to restore when exitPlayback runs; it stays null until a playback is opened.
    val playbackOrigin = remember { mutableStateOf<Destination?>(null) }
    // A queue held back until the PIN dialog accepts a PIN; while non-null, ParentalPinDialog is
    // shown over the shell.
    val protectedPlayback = remember { mutableStateOf<PlaybackQueue?>(null) }
    // Non-null means a player screen replaces the shell.
    val playbackQueue = remember { mutableStateOf<PlaybackQueue?>(null) }

    // The handoff is remembered once, so this effect is set up once; the result of the closure
    // call is the DisposableEffectResult that runs when App leaves composition.
    DisposableEffect(livePreviewHandoff) {
        MainActivityVelviLiaAppLambdaInlinedOnDisposeClosure68x0x1(livePreviewHandoff)
    }
    // A stored token opens the app signed in; its session is refreshed in the background. A panel
    // that refuses it signs out with its message; an unreachable panel keeps what is stored.
    LaunchedEffect(Unit) {
        // The closure runs in this effect's coroutine scope and yields the stored token, or null
        // when none is held.
        val token = MainActivityVelviLiaAppTokenClosure4x1x1(accountStore).invoke(this)
        if (token == null) {
            account.value = null
            return@LaunchedEffect
        }
        // Only a successful session call writes the refreshed token, account and provider session;
        // the store is saved before the state changes trigger recomposition.
        runCatching { accountClient.session(token) }
            .onSuccess { response ->
                MainActivityUrbeTvAppClosure4x1x2x1(providerStore, response).invoke(this)
                accountStore.save(response.token, response.account)
                account.value = response.account
                providerSession.value = response.provider.session()
            }
            .onFailure { error ->
                // UrbeAccountClient throws IllegalStateException only for an answer of the panel.
                if (error !is IllegalStateException) return@onFailure onException(error)
                MainActivityVelviLiaAppClosure11x1x1(
                    accountStore, providerStore, account, providerSession, termsAccepted, authMessage,
                ).invoke(this)
                // Set after the closure has run, so the panel's own text is what LoginScreen shows
                // afterwards.
                authMessage.value = error.message
            }
    }

    // Copied to a local so the later branches can use it as non-null; the branches are checked in
    // order: sign-in, then terms, then the shell.
    val signedIn = account.value
    when {
        signedIn == null -> LoginScreen(
            loading = authBusy.value,
            message = authMessage.value.orEmpty(),
            onLogin = { username, password ->
                scope.launch {
                    // All the states the sign-in flow changes are handed to this closure, which
                    // runs inside the launched coroutine.
                    MainActivityVelviLiaAppClosure7x1x1(
                        authBusy, authMessage, accountClient, context, username, password, termsStore,
                        accountStore, providerStore, account, providerSession, termsAccepted, selected,
                    ).invoke(this)
                }
            },
        )
        // signedIn is non-null here; accepting writes the store first and then flips the state, so
        // the next composition moves on to the shell.
        !termsAccepted.value -> TermsScreen(
            onAccept = {
                termsStore.accept(signedIn.username)
                termsAccepted.value = true
            },
            onDecline = {
                scope.launch {
                    // Declining goes through the same closure as a session refused by the panel.
                    MainActivityVelviLiaAppClosure11x1x1(
                        accountStore, providerStore, account, providerSession, termsAccepted, authMessage,
                    ).invoke(this)
                }
            },
        )
        else -> {
            val parental = parentalState.value ?: parentalStore.state()
            // Without a provider session, the shells get three empty strings rather than null.
            val credentials = providerSession.value?.credentials ?: ProviderCredentials("", "", "")
            // selected.value is read when the lambda is invoked, so the tab open at that moment
            // becomes the return point.
            val openLibrary: (LibraryItem, PlaybackQueue) -> Unit = { item, queue ->
                velviLiaAppOpenLibraryPlayback(
                    selected, parentalState, adultPlaybackUnlocked, playbackOrigin, protectedPlayback,
                    livePreviewHandoff, scope, repository, playbackQueue, item, queue, selected.value,
                )
            }
            // Live items are resolved in a coroutine before any queue is opened; scope is passed
            // along for later work.
            val openLive: (LibraryItem) -> Unit = { item ->
                scope.launch {
                    MainActivityUrbeTvAppClosure16x3x4x1x1x1(
                        repository, item, parentalState, credentials, selected, adultPlaybackUnlocked,
                        playbackOrigin, protectedPlayback, livePreviewHandoff, scope, playbackQueue,
                    ).invoke(this)
                }
            }
            // Built here and passed to both shells so the account screen shares the same stores;
            // each parental callback yields the dialog text from parentalResult.
            val infoScreen: @Composable () -> Unit = {
                InfoScreen(
                    account = signedIn,
                    parentalState = parental,
                    onEnableKids = { pin -> parentalResult(parentalState) { parentalStore.enableKids(pin) } },
                    onDisableKids = { pin -> parentalResult(parentalState) { parentalStore.disableKids(pin) } },
                    onChangeKidsPin = { current, new -> parentalResult(parentalState) { parentalStore.changePin(current, new) } },
                    onEnableAdultContent = { pin -> parentalResult(parentalState) { parentalStore.enableAdultContent(pin) } },
                    onSwitchProfile = { profile, pin -> parentalResult(parentalState) { parentalStore.switchProfile(profile, pin) } },
                    onLogout = {
                        scope.launch {
                            MainActivityUrbeTvAppClosure16x3x21x1x1(
                                accountStore, providerStore, repository, account, providerSession,
                                selectedMovie, selectedSeries, selected,
                            ).invoke(this)
                        }
                    },
                )
            }
            // Picks the screen by priority: a forceVlc queue wins on both platforms, then the
            // phone player, then the TV player; with no queue, the shell for the build.
            val queue = playbackQueue.value
            // Clears the queue first, then restores the recorded tab; with no origin the current
            // tab stays.
            val exitPlayback: () -> Unit = {
                playbackQueue.value = null
                playbackOrigin.value?.let { selected.value = it }
            }
            when {
                // This screen gets just the item at queue.index, not the whole queue.
                queue != null && queue.forceVlc -> VlcVodPlaybackScreen(queue.items[queue.index], onExit = exitPlayback)
                queue != null && BuildConfig.IS_MOBILE -> MobilePlaybackScreen(queue, onExit = exitPlayback)
                // The TV player can swap in a new queue; if that queue has forceVlc set, the next
                // composition shows VlcVodPlaybackScreen instead.
                queue != null -> PlaybackScreen(queue, livePreviewHandoff, onMoveToVlc = { playbackQueue.value = it }, onExit = exitPlayback)
                BuildConfig.IS_MOBILE -> MobileVelviLiaApp(
                    parentalState = parental, selected = selected, selectedMovie = selectedMovie,
                    selectedSeries = selectedSeries, credentials = credentials, onOpenLive = openLive,
                    onPlay = openLibrary, infoScreen = infoScreen,
                )
                else -> TvVelviLiaApp(
                    parentalState = parental, selected = selected, selectedMovie = selectedMovie,
                    selectedSeries = selectedSeries, credentials = credentials, livePreviewHandoff = livePreviewHandoff,
                    catalogNavigation = catalogNavigation, onOpenLive = openLive, onPlay = openLibrary, infoScreen = infoScreen,
                )
            }
            // Placed after the screen selection so the dialog is composed over whichever screen is
            // showing.
            protectedPlayback.value?.let { held ->
                ParentalPinDialog(
                    onDismiss = { protectedPlayback.value = null },
                    onPin = { pin ->
                        if (parentalStore.verify(pin)) {
                            // The unlock is set before the queue is released, so later adult items
                            // skip the dialog; returning "" tells the dialog the PIN was accepted.
                            adultPlaybackUnlocked.value = true
                            protectedPlayback.value = null
                            playbackQueue.value = held
                            ""
                        } else {
                            "PIN incorrecto."
                        }
                    },
                )
            }
        }
    }
}

/** Runs a parental change: "" when it worked, else the store's message for the dialog. */
private fun parentalResult(state: MutableState<ParentalState?>, change: () -> ParentalState): String =
    runCatching { state.value = change() }.exceptionOrNull()?.let { it.message ?: "No se pudo guardar el cambio." } ?: ""

/**
 * Opens a queue, remembering where to return. Adult items wait in protectedPlayback until the
 * parental PIN is entered once for this session.
 */
internal fun velviLiaAppOpenLibraryPlayback(
    selected: MutableState<Destination>,
    parentalState: MutableState<ParentalState?>,
    adultPlaybackUnlocked: MutableState<Boolean>,
    playbackOrigin: MutableState<Destination?>,
    protectedPlayback: MutableState<PlaybackQueue?>,
    livePreviewHandoff: LivePreviewHandoff,
    scope: CoroutineScope,
    repository: LibraryRepository,
    playbackQueue: MutableState<PlaybackQueue?>,
    libraryItem: LibraryItem,
    queue: PlaybackQueue,
    origin: Destination,
) {
    // The origin is also made the selected tab, so exitPlayback returns to the section the item
    // was opened from.
    playbackOrigin.value = origin
    selected.value = origin
    // A null parental state counts as no PIN configured, so nothing is held.
    val pinConfigured = parentalState.value?.pinConfigured == true
    // All three must hold: e.g. an ADULT item with a PIN set and no unlock yet is held, while the
    // same item after one correct PIN plays at once.
    if (libraryItem.category == CuratedCategory.ADULT && pinConfigured && !adultPlaybackUnlocked.value) {
        // A muted preview of the held channel must not keep playing behind the PIN prompt.
        livePreviewHandoff.release()
        protectedPlayback.value = queue
        return
    }
    // Reached for every item not held, which opens the player on the next composition.
    playbackQueue.value = queue
}

/** Turns a sign-in failure into the message the sign-in screen shows. */
internal fun readableAuthError(error: Throwable): String = when (error) {
    is UnknownHostException, is ConnectException, is SocketTimeoutException ->
        "No pudimos conectar con VelviLia. Revisá tu conexión e intentá de nuevo."
    is CancellationException -> "El inicio de sesión se canceló. Intentá de nuevo."
    else -> error.message?.takeIf { it.isNotBlank() } ?: "No se pudo iniciar sesión."
}
