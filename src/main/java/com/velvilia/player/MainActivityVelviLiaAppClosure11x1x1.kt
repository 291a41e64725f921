package com.velvilia.player

import androidx.compose.runtime.MutableState
import com.velvilia.player.data.ProviderSession
import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.UrbeAccount
import com.velvilia.player.data.UrbeAccountStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Clears both stored sessions, then resets the auth state with terms marked accepted, so the user
 * lands back at sign-in without seeing the terms again.
 */
internal class MainActivityVelviLiaAppClosure11x1x1(
    private val accountStore: UrbeAccountStore,
    private val providerStore: ProviderStore,
    private val accountDelegate: MutableState<UrbeAccount?>,
    private val providerSessionDelegate: MutableState<ProviderSession?>,
    private val termsAcceptedDelegate: MutableState<Boolean>,
    private val authMessageDelegate: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Store clearing runs on the IO dispatcher; the state writes below happen only after both
        // clears finish, back on the caller's context.
        withContext(Dispatchers.IO) {
            accountStore.clear()
            providerStore.clear()
        }
        accountDelegate.value = null
        providerSessionDelegate.value = null
        termsAcceptedDelegate.value = true
        authMessageDelegate.value = null
    }
}
