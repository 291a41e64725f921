/*
 * Toggles an item's favorite flag. The flipped value is first saved to the local repository. If an
 * account token exists, the value is then sent to the account client. The observed state is
 * written last, so the UI changes only after these calls finish.
 */
package com.velvilia.player.ui

import androidx.compose.runtime.MutableState

import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.UrbeAccountClient
import com.velvilia.player.data.UrbeAccountStore

import kotlinx.coroutines.CoroutineScope

internal class MediaDetailsScreenMediaDetailsScreenClosure2x2x3x8x1x1(
    private val repository: LibraryRepository,
    private val item: LibraryItem,
    private val accountStore: UrbeAccountStore,
    private val favorite: MutableState<Boolean>,
    private val accountClient: UrbeAccountClient
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The new value is computed once, before any suspension. All writes then use the same
        // value: if the flag was false, the repository, the remote call and the state all get
        // true.
        val value = !favorite.value
        repository.setFavorite(item, value)
        val token = accountStore.token()
        // Without a session only the local repository is updated.
        if (token == null) {
            favorite.value = value
            return
        }
        // The remote sync result is ignored; the local state is updated either way.
        runCatching { accountClient.favorite(token, item.id, value) }
        favorite.value = value
    }
}
