/*
 * Clears the stored account and provider session on the IO dispatcher, then resets the matching
 * Compose state and the auth message. Library repository data is not cleared here.
 */
package com.velvilia.player

import androidx.compose.runtime.MutableState
import com.velvilia.player.data.ProviderSession
import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.UrbeAccount
import com.velvilia.player.data.UrbeAccountStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainActivityVelviLiaAppClosure11x1x1(
    private val accountStore: UrbeAccountStore,
    private val providerStore: ProviderStore,
    private val account: MutableState<UrbeAccount?>,
    private val providerSession: MutableState<ProviderSession?>,
    private val termsAccepted: MutableState<Boolean>,
    private val authMessage: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            accountStore.clear()
            providerStore.clear()
        }
        account.value = null
        providerSession.value = null
        // termsAccepted is set to true after the stores are cleared, not reset to false along with
        // the other state.
        termsAccepted.value = true
        authMessage.value = null
    }
}
