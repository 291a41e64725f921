/*
 * Runs one login attempt as a suspend block that receives a CoroutineScope. It sets the busy flag,
 * clears the old message and calls the account client. On success it saves the token, account and
 * provider session on the IO dispatcher, then writes them into the shared Compose states and moves
 * to Home. On failure it puts a readable error into the message state, and then it clears the busy
 * flag.
 */
package com.velvilia.player

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvilia.player.data.ProviderSession
import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.TermsAcceptanceStore
import com.velvilia.player.data.UrbeAccount
import com.velvilia.player.data.UrbeAccountClient
import com.velvilia.player.data.UrbeAccountStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainActivityVelviLiaAppClosure7x1x1(
    private val authBusy: MutableState<Boolean>,
    private val authMessage: MutableState<String?>,
    private val accountClient: UrbeAccountClient,
    private val context: Context,
    private val username: String,
    private val password: String,
    private val termsStore: TermsAcceptanceStore,
    private val accountStore: UrbeAccountStore,
    private val providerStore: ProviderStore,
    private val account: MutableState<UrbeAccount?>,
    private val providerSession: MutableState<ProviderSession?>,
    private val termsAccepted: MutableState<Boolean>,
    private val selected: MutableState<Destination>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        authBusy.value = true
        // Clearing the message first keeps an error from an earlier attempt from showing while
        // this attempt runs.
        authMessage.value = null
        runCatching {
            accountClient.login(context, username, password)
        }.onSuccess { login ->
            val session = login.provider.session()
            // Persist the login off the main thread before updating the UI state.
            withContext(Dispatchers.IO) {
                accountStore.save(login.token, login.account)
                providerStore.save(session)
            }
            account.value = login.account
            providerSession.value = session
            // Terms acceptance is looked up by the logged-in username, so each account has its own
            // acceptance state.
            termsAccepted.value = termsStore.accepted(login.account.username)
            // Navigation happens only after the account, session and terms states are set, so Home
            // never sees them half-filled.
            selected.value = Destination.Home
        }.onFailure { throwable ->
            authMessage.value = readableAuthError(throwable)
        }
        authBusy.value = false
    }
}
