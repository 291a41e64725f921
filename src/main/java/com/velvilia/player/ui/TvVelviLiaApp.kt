/*
 * Composes the signed-in shell: a 200dp side menu with one entry per Destination, and a content
 * area that shows either the open movie or series details or the section the menu picks.
 * Navigation lives in the MutableState values the caller passes in. Menu picks, opening an item
 * and Back all work by writing selected, selectedMovie and selectedSeries, and the next
 * recomposition switches the screen. Live catalog items go to onPlay with a queue built from the
 * list they came from, and VOD items open details. The remembered focus requesters let the launch
 * effect and exitLeft move focus back to the menu.
 */
package com.velvilia.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.velvilia.player.Destination
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.ParentalState
import com.velvilia.player.data.ProviderCredentials
import com.velvilia.player.playback.LivePreviewHandoff
import com.velvilia.player.playback.PlaybackItemFactory
import com.velvilia.player.playback.PlaybackQueue

/**
 * The signed-in TV shell: a side menu and the section it selects. Details open over the section
 * and Back closes them.
 */
@Composable
fun TvVelviLiaApp(
    parentalState: ParentalState,
    selected: MutableState<Destination>,
    selectedMovie: MutableState<LibraryItem?>,
    selectedSeries: MutableState<LibraryItem?>,
    credentials: ProviderCredentials,
    livePreviewHandoff: LivePreviewHandoff,
    catalogNavigation: Map<CatalogKind, CatalogNavigationState>,
    onOpenLive: (LibraryItem) -> Unit,
    onPlay: (LibraryItem, PlaybackQueue) -> Unit,
    infoScreen: @Composable () -> Unit,
) {
    // Builds one FocusRequester per Destination, once. getValue cannot miss, because every entry
    // is a key.
    val menuRequesters = remember { Destination.entries.associateWith { FocusRequester() } }
    // refreshToken is passed to RecentHomeScreen and only ever grows, by one each time Back closes
    // details.
    var refreshToken by remember { mutableStateOf(0) }
    // SERIES items fill selectedSeries; every other kind fills selectedMovie.
    val openVod: (LibraryItem) -> Unit = { item ->
        if (item.kind == CatalogKind.SERIES) selectedSeries.value = item else selectedMovie.value = item
    }
    // Catalog clicks arrive with the whole list and the index, so a live channel can play with the
    // channels around it as its queue.
    val openCatalogItem: (List<LibraryItem>, Int) -> Unit = { items, index ->
        val item = items[index]
        if (item.kind == CatalogKind.LIVE) {
            // Items that PlaybackItemFactory cannot turn into playable items are dropped. The
            // queue can therefore be shorter than items, and the start has to be found again by
            // id.
            val queue = items.mapNotNull { PlaybackItemFactory.fromLibrary(it, credentials) }
            // If the clicked channel was dropped, indexOfFirst gives -1 and coerceAtLeast starts
            // the queue at 0. For example, with items [A, B, C], B unplayable and C clicked, the
            // queue is [A, C] starting at 1.
            val at = queue.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
            // If no item is playable, the click does nothing.
            if (queue.isNotEmpty()) onPlay(item, PlaybackQueue(queue, at))
        } else {
            openVod(item)
        }
    }
    // A movie in selectedMovie takes precedence over selectedSeries; null in both shows the
    // selected section.
    val details = selectedMovie.value ?: selectedSeries.value
    // Back is only caught while details are showing; otherwise it passes to the handlers beneath.
    BackHandler(enabled = details != null) {
        selectedMovie.value = null
        selectedSeries.value = null
        refreshToken++
    }
    // Back from the player lands on the card it was opened from; otherwise the menu takes the focus.
    LaunchedEffect(Unit) {
        // A return is assumed only when some catalog remembers a focused card and the current
        // section is a catalog. Home, Search and Account always hand focus to the menu.
        val returning = catalogNavigation.values.any { it.focusedItemId != null } && selected.value in CATALOGS
        // This runs once each time the shell enters composition. runCatching swallows the
        // exception that requestFocus throws when its requester is not attached yet.
        if (!returning) runCatching { menuRequesters.getValue(selected.value).requestFocus() }
    }

    Row(Modifier.fillMaxSize().background(UrbeColors.Night)) {
        Column(Modifier.width(200.dp).fillMaxHeight().background(UrbeColors.DeepNight).padding(vertical = 30.dp, horizontal = 14.dp)) {
            Text("VELVILIA", Modifier.padding(start = 10.dp, bottom = 24.dp), color = UrbeColors.Mint, fontSize = 20.sp, fontWeight = FontWeight.Black)
            // A menu pick also clears both details slots, so choosing any entry always leaves
            // details.
            Destination.entries.forEach { destination ->
                MenuEntry(destination.label, selected.value == destination, Modifier.focusRequester(menuRequesters.getValue(destination))) {
                    selected.value = destination
                    selectedMovie.value = null
                    selectedSeries.value = null
                }
            }
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Sends focus back to the current section's menu entry. The trailing Unit makes the
            // lambda's type () -> Unit instead of a Result.
            val exitLeft = { runCatching { menuRequesters.getValue(selected.value).requestFocus() }; Unit }
            when {
                // Related items opened from details go through openVod, which replaces the details
                // being shown.
                details != null -> MediaDetailsScreen(details, credentials, parentalState.adultContentVisible, onPlay, onRelated = openVod)
                else -> when (val destination = selected.value) {
                    Destination.Home -> RecentHomeScreen(refreshToken, parentalState.adultContentVisible, onOpenLive, openVod)
                    Destination.Live, Destination.Movies, Destination.Series -> {
                        // else can only be Series here, because this branch matches exactly three
                        // destinations.
                        val kind = when (destination) {
                            Destination.Live -> CatalogKind.LIVE
                            Destination.Movies -> CatalogKind.MOVIES
                            else -> CatalogKind.SERIES
                        }
                        // getValue throws unless catalogNavigation holds an entry for each of
                        // LIVE, MOVIES and SERIES.
                        CatalogScreen(
                            kind, parentalState.kidsMode, parentalState.adultContentVisible, catalogNavigation.getValue(kind),
                            livePreviewHandoff, exitLeft, openCatalogItem,
                        )
                    }
                    // Live search results go to onOpenLive instead of the queue path that catalog
                    // clicks use.
                    Destination.Search -> SearchScreen(parentalState.kidsMode, parentalState.adultContentVisible) { item ->
                        if (item.kind == CatalogKind.LIVE) onOpenLive(item) else openVod(item)
                    }
                    Destination.Account -> infoScreen()
                }
            }
        }
    }
}

/**
 * The sections where a remembered card focus counts as a return from the player.
 */
private val CATALOGS = setOf(Destination.Live, Destination.Movies, Destination.Series)

@Composable
private fun MenuEntry(label: String, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Focus wins over active. A focused entry is white with Night text, the active section is
    // MintDark with Mint text, and any other entry is transparent with white text.
    var focused by remember { mutableStateOf(false) }
    Text(
        label,
        modifier.fillMaxWidth().padding(vertical = 3.dp)
            .background(
                when {
                    focused -> Color.White
                    active -> UrbeColors.MintDark
                    else -> Color.Transparent
                },
                RoundedCornerShape(12.dp),
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        color = if (focused) UrbeColors.Night else if (active) UrbeColors.Mint else Color.White,
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
    )
}
