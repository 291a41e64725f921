/*
 * Saves the provider session carried in an Urbe session response to the provider store. The
 * coroutine scope argument is ignored.
 */
package com.velvilia.player

import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.UrbeSessionResponse
import kotlinx.coroutines.CoroutineScope

internal class MainActivityUrbeTvAppClosure4x1x2x1(
    private val providerStore: ProviderStore,
    private val response: UrbeSessionResponse
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        providerStore.save(response.provider.session())
    }
}
