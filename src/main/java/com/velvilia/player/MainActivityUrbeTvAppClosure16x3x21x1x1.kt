/*
 * Signs the user out completely. It clears the stored account, the provider session and the
 * library repository on the IO dispatcher. Then it resets the shared Compose state, so the UI
 * returns to Home with no account, session, movie or series selected.
 */
package com.velvilia.player

import androidx.compose.runtime.MutableState
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.ProviderSession
import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.UrbeAccount
import com.velvilia.player.data.UrbeAccountStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainActivityUrbeTvAppClosure16x3x21x1x1(
    private val accountStore: UrbeAccountStore,
    private val providerStore: ProviderStore,
    private val repository: LibraryRepository,
    private val account: MutableState<UrbeAccount?>,
    private val providerSession: MutableState<ProviderSession?>,
    private val selectedMovie: MutableState<LibraryItem?>,
    private val selectedSeries: MutableState<LibraryItem?>,
    private val selected: MutableState<Destination>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            accountStore.clear()
            providerStore.clear()
            repository.clear()
        }
        // These state writes run only after all three clears have finished. If a clear throws, the
        // state is left as it was.
        account.value = null
        providerSession.value = null
        selectedMovie.value = null
        selectedSeries.value = null
        selected.value = Destination.Home
    }
}
