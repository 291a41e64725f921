/*
 * Renders the TV details page for one library item and loads its data once per item. Most state is
 * remembered under item.id, so opening another item resets the favorite flag, related row, plot,
 * facts, series data and season choice. A single LaunchedEffect then fills that state in a fixed
 * order: initial focus, favorite flag, resume position, related items, and finally provider
 * metadata for a movie or series details for any other kind. Playing an episode hands onPlay a
 * queue of the whole selected season. Related cards send Up focus back to the first action pill,
 * and the report dialog passes the chosen reason back to this screen's coroutine.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.ProviderCredentials
import com.velvilia.player.data.SeriesDetails
import com.velvilia.player.playback.PlaybackItemFactory
import com.velvilia.player.playback.PlaybackQueue
import com.velvilia.player.playback.formatClock
import kotlinx.coroutines.launch

/** What the report dialog offers, in the panel's words. */
private val REPORT_REASONS = listOf("No funciona", "Audio o video con problemas", "Contenido incorrecto", "Otro problema")

/**
 * TV details of a movie or series: the provider's metadata when it has it, play or resume, the
 * seasons of a series, favorite, report and more of the same category.
 */
@Composable
fun MediaDetailsScreen(
    item: LibraryItem,
    credentials: ProviderCredentials,
    adultContentVisible: Boolean,
    onPlay: (LibraryItem, PlaybackQueue) -> Unit,
    onRelated: (LibraryItem) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so one repository serves every recomposition and item change of
    // this screen; accountStore and accountClient are read from it on each recomposition.
    val repository = remember { LibraryRepository(context) }
    val accountStore = repository.accountStore
    val accountClient = repository.accountClient
    // Kept as a MutableState object rather than a delegated var because the state itself is passed
    // to the closure launched by the favorite pill.
    val favorite = remember(item.id) { mutableStateOf(false) }
    // Not keyed on item.id, unlike the states around it, so changing item does not reset it.
    val reportDialogVisible = remember { mutableStateOf(false) }
    val related = remember(item.id) { mutableStateOf(emptyList<LibraryItem>()) }
    // Starts from the library's own overview, or an empty string when it is null, until provider
    // metadata replaces it.
    var plot by remember(item.id) { mutableStateOf(item.overview.orEmpty()) }
    // Nulls and blanks are dropped, so year "2020", rating "" and genre null give ["2020"].
    var facts by remember(item.id) { mutableStateOf(listOfNotNull(item.year, item.rating, item.genre).filter(String::isNotBlank)) }
    var series by remember(item.id) { mutableStateOf<SeriesDetails?>(null) }
    var seriesMessage by remember(item.id) { mutableStateOf<String?>(null) }
    // Index into series.seasons; it returns to 0 whenever the item changes.
    val selectedSeason = remember(item.id) { mutableIntStateOf(0) }
    var resumeMs by remember(item.id) { mutableStateOf(0L) }
    // Attached to exactly one pill: the play pill when there is movie playback, otherwise the
    // favorite pill. Related cards also use it as their Up target.
    val firstActionRequester = remember { FocusRequester() }
    val firstRelatedRequester = remember { FocusRequester() }
    // Recomputed when the item or the credentials change; null hides the play/resume pill and
    // moves initial focus to the favorite pill.
    val moviePlayback = remember(item.id, credentials) { PlaybackItemFactory.fromLibrary(item, credentials) }

    LaunchedEffect(item.id) {
        // Wrapped so that a requester that cannot take focus does not abort the loading steps
        // below it.
        runCatching { firstActionRequester.requestFocus() }
        favorite.value = repository.isFavorite(item.id)
        // Only a movie playback has a stored position read; otherwise resumeMs stays 0 and the
        // pill reads "Reproducir".
        moviePlayback?.let { resumeMs = repository.position(it) }
        // Reads the first 24 items of the same kind and category, honouring the adult flag, and
        // drops this item, so the row holds at most 24 others.
        related.value = repository.page(item.kind, item.category, null, 0, 24, adultContentVisible).filter { it.id != item.id }
        // Provider calls prefer the provider's own id and fall back to the library id.
        val providerId = item.providerItemId ?: item.id
        // Only MOVIES asks for VOD metadata; every other kind goes to the series branch.
        if (item.kind == CatalogKind.MOVIES) {
            // A failed metadata call is swallowed, leaving the library's plot and facts on screen.
            runCatching { repository.client.fetchVodMetadata(credentials, providerId, item.name) }.onSuccess { metadata ->
                plot = metadata.plot.ifBlank { plot }
                // Facts are replaced only if at least one field is non-blank, so ("", "7.1", "")
                // gives ["7.1"], while three blanks keep the earlier facts.
                facts = listOf(metadata.year, metadata.rating, metadata.genre).filter(String::isNotBlank).ifEmpty { facts }
            }
        } else {
            // Success shows the season row below; failure stores a message shown in its place.
            runCatching { repository.client.fetchSeriesDetails(credentials, providerId, item.name) }
                .onSuccess { details ->
                    series = details
                    plot = details.plot.ifBlank { plot }
                }
                .onFailure { seriesMessage = it.message ?: "No se pudieron cargar los episodios." }
        }
    }

    // The whole page scrolls vertically; the related row scrolls horizontally inside it.
    Column(Modifier.fillMaxSize().background(UrbeColors.Night).verticalScroll(rememberScrollState()).padding(40.dp)) {
        Row {
            RemoteArtwork(
                url = item.imageUrl,
                fallback = { Text(item.name.take(2).uppercase(), color = UrbeColors.Mint, fontSize = 34.sp, fontWeight = FontWeight.Black) },
                modifier = Modifier.width(190.dp).height(270.dp).background(UrbeColors.Panel),
            )
            Spacer(Modifier.width(28.dp))
            Column(Modifier.weight(1f)) {
                Text(item.kind.label.uppercase(), color = UrbeColors.Mint, fontSize = 12.sp, fontWeight = FontWeight.Black)
                Text(item.name, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black)
                // Joined with a middle dot, for example "2020 · 7.1 · Drama".
                if (facts.isNotEmpty()) Text(facts.joinToString(" · "), color = UrbeColors.Muted, fontSize = 14.sp)
                Spacer(Modifier.height(10.dp))
                // A blank plot shows a placeholder; the text is capped at six lines.
                Text(plot.ifBlank { "Sin sinopsis disponible." }, color = Color(0xFFD0D8DF), fontSize = 15.sp, lineHeight = 21.sp, maxLines = 6)
                Spacer(Modifier.height(18.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (moviePlayback != null) {
                        // With a stored position the label shows it through formatClock; either
                        // way playback starts a one-item queue at index 0.
                        ActionPill(
                            if (resumeMs > 0) "Reanudar desde ${formatClock(resumeMs)}" else "Reproducir",
                            primary = true,
                            modifier = Modifier.focusRequester(firstActionRequester),
                        ) { onPlay(item, PlaybackQueue(listOf(moviePlayback), 0)) }
                    }
                    ActionPill(
                        if (favorite.value) "En favoritos" else "Agregar a favoritos",
                        primary = false,
                        modifier = if (moviePlayback == null) Modifier.focusRequester(firstActionRequester) else Modifier,
                    ) {
                        // Runs in the screen's composition scope, so leaving the screen cancels
                        // it; the closure receives the repository, item, account store, favorite
                        // state and account client.
                        scope.launch {
                            MediaDetailsScreenMediaDetailsScreenClosure2x2x3x8x1x1(repository, item, accountStore, favorite, accountClient).invoke(this)
                        }
                    }
                    // Only opens the dialog; the report itself is sent from the handler below.
                    ActionPill("Reportar", primary = false) { reportDialogVisible.value = true }
                }
            }
        }
        series?.let { details ->
            Spacer(Modifier.height(22.dp))
            // Chips are season indices labelled with season names; choosing one stores the index.
            FilterRow(details.seasons.indices.toList(), { details.seasons[it].name }, selectedSeason.intValue) { selectedSeason.intValue = it }
            // Falls back to the first season when the stored index is past the end.
            val season = details.seasons.getOrNull(selectedSeason.intValue) ?: details.seasons.first()
            season.episodes.forEach { episode ->
                val playback = PlaybackItemFactory.fromEpisode(episode, credentials)
                EpisodeLine("${episode.episodeNumber}. ${episode.title}") {
                    val queue = season.episodes.map { PlaybackItemFactory.fromEpisode(it, credentials) }
                    // The queue covers the whole season and starts at the clicked episode, found
                    // by playback id; clicking the third episode gives index 2, and a missing id
                    // is clamped from -1 to 0.
                    onPlay(item, PlaybackQueue(queue, queue.indexOfFirst { it.id == playback.id }.coerceAtLeast(0)))
                }
            }
        }
        seriesMessage?.let { Text(it, Modifier.padding(top = 16.dp), color = UrbeColors.Muted, fontSize = 14.sp) }
        // The heading and row appear only when at least one related item loaded.
        if (related.value.isNotEmpty()) {
            Spacer(Modifier.height(26.dp))
            Text("Más de ${item.category.label}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            val items = related.value
            // The item builder receives the list, both focus requesters, onRelated and the related
            // state, and is called per index below.
            val content = MediaDetailsScreenMediaDetailsScreenLambdaInlinedItemsDefaultClosure26x1x4x0x4(
                items, firstRelatedRequester, firstActionRequester, onRelated, related,
            )
            LazyRow(contentPadding = PaddingValues(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Each card is keyed by its LibraryItem id, so the row keeps item identity when
                // the list changes.
                items(
                    count = items.size,
                    key = MediaDetailsScreenMediaDetailsScreenLambdaInlinedItemsDefaultClosure26x1x4x0x2({ (it as LibraryItem).id }, items),
                    contentType = MediaDetailsScreenMediaDetailsScreenLambdaInlinedItemsDefaultClosure26x1x4x0x3(
                        MediaDetailsScreenMediaDetailsScreenLambdaInlinedItemsDefaultClosure26x1x4x0x1, items,
                    ),
                ) { index -> content(this, index) }
            }
        }
    }
    if (reportDialogVisible.value) {
        ReportDialog(reportDialogVisible) { reason ->
            scope.launch {
                // The closure receives the account store, context, dialog visibility state,
                // account client, item and chosen reason.
                MediaDetailsScreenMediaDetailsScreenClosure2x4x1x1(accountStore, context, reportDialogVisible, accountClient, item, reason).invoke(this)
            }
        }
    }
}

@Composable
private fun EpisodeLine(label: String, onClick: () -> Unit) {
    // Focus swaps the background and text colours so the focused line reads as highlighted.
    var focused by remember { mutableStateOf(false) }
    Text(
        label,
        Modifier.fillMaxWidth().padding(top = 8.dp)
            .background(if (focused) Color.White else UrbeColors.Panel, RoundedCornerShape(10.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(12.dp),
        color = if (focused) UrbeColors.Night else Color.White,
        fontSize = 15.sp,
    )
}

@Composable
private fun ReportDialog(visible: MutableState<Boolean>, onReason: (String) -> Unit) {
    // Back or an outside tap clears the flag; turning off the platform default width lets the 360
    // dp column set the width.
    Dialog(onDismissRequest = { visible.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.width(360.dp).background(UrbeColors.Panel, RoundedCornerShape(20.dp)).padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("¿Qué problema tiene?", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            // Picking a reason only calls onReason; this dialog does not hide itself for a reason.
            REPORT_REASONS.forEach { reason -> ActionPill(reason, primary = false, modifier = Modifier.fillMaxWidth()) { onReason(reason) } }
            // Cancel closes the dialog without sending anything.
            ActionPill("Cancelar", primary = true, modifier = Modifier.fillMaxWidth()) { visible.value = false }
        }
    }
}

/** A card of the related row; Up goes back to the first action. */
@Composable
fun RelatedCard(
    item: LibraryItem,
    modifier: Modifier,
    isFirst: Boolean,
    isLast: Boolean,
    firstActionRequester: FocusRequester,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier.width(140.dp)
            .focusProperties {
                // Up always returns to the first action pill, whichever card is focused.
                up = firstActionRequester
                // Cancel blocks focus leaving past the first card on the left and the last card on
                // the right.
                if (isFirst) left = FocusRequester.Cancel
                if (isLast) right = FocusRequester.Cancel
            }
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
    ) {
        RemoteArtwork(
            url = item.imageUrl,
            fallback = { Text(item.name.take(2).uppercase(), color = UrbeColors.Mint, fontSize = 22.sp, fontWeight = FontWeight.Black) },
            modifier = Modifier.fillMaxWidth().height(200.dp).background(UrbeColors.Panel)
                .border(if (focused) 3.dp else 1.dp, if (focused) Color.White else UrbeColors.Stroke, UrbeCardShape),
        )
        Text(item.name, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
