/*
 * Flips a series' favorite flag as a suspend action, saving it locally first and to the account
 * only when a token exists, and updating the shared state last.
 */
package com.velvilia.player.ui

import androidx.compose.runtime.MutableState
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.UrbeAccountClient
import com.velvilia.player.data.UrbeAccountStore
import kotlinx.coroutines.CoroutineScope

internal class MobileUrbeTvAppMobileSeriesDetailsClosure2x1x2x1x2x1x1x1(
    private val repository: LibraryRepository,
    private val item: LibraryItem,
    private val accountStore: UrbeAccountStore,
    private val favorite: MutableState<Boolean>,
    private val accountClient: UrbeAccountClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val next = !favorite.value
        // Saved before the token check, so the local write happens with or without an account.
        repository.setFavorite(item, next)
        val token = accountStore.token()
        // With no token no remote call is made, yet the flag still flips in state.
        if (token == null) {
            favorite.value = next
        } else {
            // Remote sync failures are ignored; the local state is updated regardless.
            runCatching { accountClient.favorite(token, item.id, next) }
            favorite.value = next
        }
    }
}
