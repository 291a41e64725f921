/*
 * Opens playback of a live channel inside a queue of its sibling channels. It loads the live
 * item's category from the repository and turns each channel into a playback item using the
 * provider credentials. The queue and its starting index then go to
 * velviLiaAppOpenLibraryPlayback, together with the shared navigation, parental and playback state
 * holders and Home as the origin. If no channel can be turned into a playback item, the closure
 * returns without changing any state.
 */
package com.velvilia.player

import androidx.compose.runtime.MutableState
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.ParentalState
import com.velvilia.player.data.ProviderCredentials
import com.velvilia.player.playback.LivePreviewHandoff
import com.velvilia.player.playback.PlaybackItemFactory
import com.velvilia.player.playback.PlaybackQueue
import kotlinx.coroutines.CoroutineScope

internal class MainActivityUrbeTvAppClosure16x3x4x1x1x1(
    private val repository: LibraryRepository,
    private val liveItem: LibraryItem,
    private val parentalState: MutableState<ParentalState?>,
    private val credentials: ProviderCredentials,
    private val selected: MutableState<Destination>,
    private val adultPlaybackUnlocked: MutableState<Boolean>,
    private val playbackOrigin: MutableState<Destination?>,
    private val protectedPlayback: MutableState<PlaybackQueue?>,
    private val livePreviewHandoff: LivePreviewHandoff,
    private val scope: CoroutineScope,
    private val playbackQueue: MutableState<PlaybackQueue?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Loads the channels of the live item's category; falls back to the item alone.
        val selectedChannels = repository.page(
            CatalogKind.LIVE,
            liveItem.category,
            liveItem.quality,
            0,
            500,
            parentalState.value?.adultContentVisible == true
        ).ifEmpty { listOf(liveItem) }
        // mapNotNull drops channels that fromLibrary rejects, so a position in items can differ
        // from its position in selectedChannels. For example, if the second of three channels is
        // dropped, the third moves from index 2 to 1.
        val items = selectedChannels.mapNotNull { channel ->
            PlaybackItemFactory.fromLibrary(channel, credentials)
        }
        // The index is looked up in items for that reason. A missing item gives -1, which becomes
        // 0, so playback starts at the first channel instead of failing.
        val liveQueueIndex = items.indexOfFirst { it.id == liveItem.id }.coerceAtLeast(0)
        // This guard is required. With an empty list, items.indices is the empty range 0..-1, and
        // coerceIn on an empty range throws IllegalArgumentException.
        if (items.isNotEmpty()) {
            velviLiaAppOpenLibraryPlayback(
                selected = selected,
                parentalState = parentalState,
                adultPlaybackUnlocked = adultPlaybackUnlocked,
                playbackOrigin = playbackOrigin,
                protectedPlayback = protectedPlayback,
                livePreviewHandoff = livePreviewHandoff,
                scope = scope,
                repository = repository,
                playbackQueue = playbackQueue,
                libraryItem = liveItem,
                queue = PlaybackQueue(
                    items,
                    liveQueueIndex.coerceIn(items.indices)
                ),
                origin = Destination.Home
            )
        }
    }
}
