/*
 * Suspends to read the account store's token and returns its nullable result unchanged. The scope
 * argument is unused.
 */
package com.velvilia.player

import com.velvilia.player.data.UrbeAccountStore
import kotlinx.coroutines.CoroutineScope

internal class MainActivityVelviLiaAppTokenClosure4x1x1(
    private val accountStore: UrbeAccountStore
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(coroutineScope: CoroutineScope): String? = accountStore.token()
}
