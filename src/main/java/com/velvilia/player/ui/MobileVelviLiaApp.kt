/*
 * Builds the signed-in phone layout: one content pane above a bottom navigation bar. The pane is
 * chosen from three shared states, with a selected movie first, then a selected series, then the
 * selected destination, and both the bar and back clear the details states. Each section
 * composable creates its own repository and loads in a LaunchedEffect. Home reads recent items and
 * favorites; a catalog reads cached data, then synced data, with a page limit that grows as the
 * poster grid reaches its end; details read provider metadata or series details. Lists and grids
 * call a content builder per index, and the account panel draws a fixed TV-sized layout scaled to
 * phone width.
 */
package com.velvilia.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.velvilia.player.Destination
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.CuratedCategory
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.ParentalState
import com.velvilia.player.data.ProviderCredentials
import com.velvilia.player.data.SeriesDetails
import com.velvilia.player.playback.PlaybackItemFactory
import com.velvilia.player.playback.PlaybackQueue
import com.velvilia.player.playback.PlaybackType
import com.velvilia.player.playback.formatClock
import kotlinx.coroutines.launch

/**
 * The signed-in phone shell: a bottom bar over Home, live TV, movies, series, search and the
 * account; a movie or series opens its details over the section.
 */
@Composable
fun MobileVelviLiaApp(
    parentalState: ParentalState,
    selected: MutableState<Destination>,
    selectedMovie: MutableState<LibraryItem?>,
    selectedSeries: MutableState<LibraryItem?>,
    credentials: ProviderCredentials,
    onOpenLive: (LibraryItem) -> Unit,
    onPlay: (LibraryItem, PlaybackQueue) -> Unit,
    infoScreen: @Composable () -> Unit,
) {
    // Series go to selectedSeries; any other kind goes to selectedMovie.
    val openVod: (LibraryItem) -> Unit = { item ->
        if (item.kind == CatalogKind.SERIES) selectedSeries.value = item else selectedMovie.value = item
    }
    // Live items never reach the details states; they go straight to onOpenLive.
    val open: (LibraryItem) -> Unit = { item -> if (item.kind == CatalogKind.LIVE) onOpenLive(item) else openVod(item) }
    // Enabled only while a details view is open, so otherwise back is left to the handlers outside
    // this shell.
    BackHandler(enabled = selectedMovie.value != null || selectedSeries.value != null) {
        selectedMovie.value = null
        selectedSeries.value = null
    }
    // safeDrawingPadding keeps the pane and bar clear of system bars and cutouts.
    Column(Modifier.fillMaxSize().background(UrbeColors.Night).safeDrawingPadding()) {
        Box(Modifier.weight(1f)) {
            val movie = selectedMovie.value
            val show = selectedSeries.value
            // Order decides priority: if both movie and series are set, the movie is shown, and
            // any destination not listed, such as Account, reaches the account panel.
            when {
                movie != null -> MobileMovieDetails(movie, credentials, onPlay)
                show != null -> MobileSeriesDetails(show, credentials, onPlay)
                selected.value == Destination.Home -> MobileHome(parentalState, open)
                selected.value == Destination.Live -> MobileCatalog(CatalogKind.LIVE, parentalState, open)
                selected.value == Destination.Movies -> MobileCatalog(CatalogKind.MOVIES, parentalState, open)
                selected.value == Destination.Series -> MobileCatalog(CatalogKind.SERIES, parentalState, open)
                selected.value == Destination.Search -> SearchScreen(parentalState.kidsMode, parentalState.adultContentVisible, open)
                else -> AccountPanel(infoScreen)
            }
        }
        NavigationBar(containerColor = UrbeColors.DeepNight) {
            // One bar item per Destination entry in declaration order; tapping one also clears
            // both details states so the section shows instead of a details view.
            Destination.entries.forEach { destination ->
                NavigationBarItem(
                    selected = selected.value == destination,
                    onClick = {
                        selected.value = destination
                        selectedMovie.value = null
                        selectedSeries.value = null
                    },
                    icon = { Icon(destination.icon(), null) },
                    label = { Text(destination.label, fontSize = 10.sp, maxLines = 1) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = UrbeColors.Night,
                        indicatorColor = UrbeColors.Mint,
                        unselectedIconColor = UrbeColors.Muted,
                        selectedTextColor = UrbeColors.Mint,
                        unselectedTextColor = UrbeColors.Muted,
                    ),
                )
            }
        }
    }
}

/** The account screen is laid out for a TV; the phone shows it whole, scaled to its width. */
@Composable
private fun AccountPanel(infoScreen: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Dp divided by Dp gives a plain factor: a 384 dp wide screen gives 0.4, so the 960 by 600
        // layout draws as 384 by 240.
        val scale = maxWidth / ACCOUNT_WIDTH
        Box(
            Modifier.requiredSize(ACCOUNT_WIDTH, ACCOUNT_HEIGHT)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    transformOrigin = TransformOrigin(0.5f, 0f)
                },
        ) { infoScreen() }
    }
}

private val ACCOUNT_WIDTH = 960.dp
private val ACCOUNT_HEIGHT = 600.dp

/**
 * No else branch, so every Destination entry needs an icon here.
 */
private fun Destination.icon(): ImageVector = when (this) {
    Destination.Home -> Icons.Default.Home
    Destination.Live -> Icons.Default.LiveTv
    Destination.Movies -> Icons.Default.Movie
    Destination.Series -> Icons.Default.VideoLibrary
    Destination.Search -> Icons.Default.Search
    Destination.Account -> Icons.Default.AccountCircle
}

@Composable
private fun MobileHome(parentalState: ParentalState, onPlay: (LibraryItem) -> Unit) {
    val context = LocalContext.current
    val repository = remember { LibraryRepository(context) }
    var watching by remember { mutableStateOf(emptyList<LibraryItem>()) }
    var channels by remember { mutableStateOf(emptyList<LibraryItem>()) }
    var favorites by remember { mutableStateOf(emptyList<LibraryItem>()) }
    // Keyed on parentalState, so a change in kids mode or adult visibility reloads all three rows.
    LaunchedEffect(parentalState) {
        val adult = parentalState.adultContentVisible
        // In kids mode only KIDS-category items are kept; the filter runs after the limits, so a
        // row can hold fewer than its limit.
        val kids: (List<LibraryItem>) -> List<LibraryItem> = { items ->
            if (parentalState.kidsMode) items.filter { it.category == CuratedCategory.KIDS } else items
        }
        // Up to 12 recent movies followed by up to 12 recent episodes, appended rather than
        // interleaved, so up to 24 items.
        watching = kids(repository.recentItems(PlaybackType.MOVIE, 12, adult) + repository.recentItems(PlaybackType.EPISODE, 12, adult))
        channels = kids(repository.recentItems(PlaybackType.LIVE, 12, adult))
        favorites = kids(repository.favorites(18, adult))
    }
    // The title and the three sections are separate lazy items with 20 dp between them.
    LazyColumn(contentPadding = PaddingValues(vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        item { Text("Inicio", Modifier.padding(horizontal = 18.dp), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black) }
        item { MobileHorizontalSection("Seguir mirando", "Tus películas y series recientes aparecerán aquí.", watching, true, onPlay) }
        item { MobileHorizontalSection("Canales recientes", "Tus últimos canales vistos quedan a mano acá.", channels, false, onPlay) }
        item { MobileHorizontalSection("Favoritos", "Marcá películas o series como favoritas para verlas acá.", favorites, true, onPlay) }
    }
}

@Composable
fun MobileHorizontalSection(title: String, empty: String, items: List<LibraryItem>, poster: Boolean, onPlay: (LibraryItem) -> Unit) {
    // The builder receives the items, the poster flag and onPlay, and is called for each index of
    // the row.
    val content = MobileUrbeTvAppMobileHorizontalSectionLambdaInlinedItemsDefaultClosure0x1x0x4(items, poster, onPlay)
    Column {
        Text(title, Modifier.padding(horizontal = 18.dp), color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // An empty list shows the hint text in place of the row.
        if (items.isEmpty()) {
            Text(empty, Modifier.padding(horizontal = 18.dp), color = UrbeColors.Muted, fontSize = 13.sp)
        } else {
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(items.size) { index -> content(this, index) }
            }
        }
    }
}

@Composable
fun MobileMiniCard(item: LibraryItem, poster: Boolean, onPlay: (LibraryItem) -> Unit) {
    // Poster cards are 112 dp wide with a 164 dp cropped image; other cards are 160 dp wide with a
    // 90 dp image fitted whole.
    Column(Modifier.width(if (poster) 112.dp else 160.dp).clickable { onPlay(item) }) {
        RemoteArtwork(
            url = item.imageUrl,
            fallback = { Text(item.name.take(2).uppercase(), color = UrbeColors.Mint, fontSize = 20.sp, fontWeight = FontWeight.Black) },
            modifier = Modifier.fillMaxWidth().height(if (poster) 164.dp else 90.dp).background(UrbeColors.Panel),
            contentScale = if (poster) ContentScale.Crop else ContentScale.Fit,
        )
        Text(item.name, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A catalog of one kind: category chips over the live list or the poster grid, a page at a time.
 */
@Composable
private fun MobileCatalog(kind: CatalogKind, parentalState: ParentalState, onPlay: (LibraryItem) -> Unit) {
    val context = LocalContext.current
    val repository = remember { LibraryRepository(context) }
    var categories by remember(kind) { mutableStateOf(emptyList<CuratedCategory>()) }
    // Kids mode starts on KIDS, otherwise ALL; the choice resets only when the kind changes.
    var category by remember(kind) { mutableStateOf(if (parentalState.kidsMode) CuratedCategory.KIDS else CuratedCategory.ALL) }
    var items by remember(kind) { mutableStateOf(emptyList<LibraryItem>()) }
    // Keyed on kind and category, so switching either restarts at one page.
    var pages by remember(kind, category) { mutableIntStateOf(1) }
    // Shown until the second effect clears it or a load error replaces it.
    var message by remember(kind) { mutableStateOf<String?>("Cargando ${kind.label.lowercase()}...") }
    // Counts the catalog versions seen: the stored one, then the synced one.
    var synced by remember(kind) { mutableIntStateOf(0) }
    // Each successful step bumps synced, a key of the next effect, so the list loads from the
    // cached catalog and again after the sync. A failed sync shows its error only when the cache
    // step also failed; with a cache hit the cached list stays.
    LaunchedEffect(kind) {
        runCatching { repository.cached(kind) }.onSuccess { synced++ }
        runCatching { repository.ensureSynced(kind) }
            .onSuccess { synced++ }
            .onFailure { if (synced == 0) message = it.message ?: "No se pudo cargar el catálogo." }
    }
    LaunchedEffect(kind, category, pages, synced) {
        // Nothing is queried until some catalog version is available, so the loading message
        // stays.
        if (synced == 0) return@LaunchedEffect
        // Kids mode offers only the KIDS category, which also hides the chip row below.
        categories = if (parentalState.kidsMode) listOf(CuratedCategory.KIDS) else repository.availableCategories(kind, parentalState.adultContentVisible)
        // Always reads from offset 0 with a limit of pages times PAGE_SIZE, so each new page
        // re-reads the whole list; at pages 3 the limit is three page sizes.
        items = repository.page(kind, category, null, 0, pages * LibraryRepository.PAGE_SIZE, parentalState.adultContentVisible)
        // An empty result replaces the grid with a notice; a non-empty one clears the message and
        // shows the items.
        message = if (items.isEmpty()) "No hay contenido en esta categoría." else null
    }
    Column {
        Text(kind.label, Modifier.padding(start = 18.dp, top = 18.dp), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
        // Chips appear only for two or more categories; picking one changes category, which resets
        // pages and reruns the loading effect.
        if (categories.size > 1) MobileCategoryChips(categories, category) { category = it }
        val current = message
        when {
            // A non-null message takes the place of the list or grid.
            current != null -> Text(current, Modifier.padding(18.dp), color = UrbeColors.Muted, fontSize = 14.sp)
            // The live list takes no more-callback, so pages stays at 1 for live.
            kind == CatalogKind.LIVE -> MobileLiveList(items, onPlay)
            else -> MobilePosterGrid(items, kind == CatalogKind.MOVIES, onPlay) {
                // Grows only when the last load filled the limit: with PAGE_SIZE 50 and pages 2,
                // 100 items ask for a third page, while 87 items mean the end.
                if (items.size >= pages * LibraryRepository.PAGE_SIZE) pages++
            }
        }
    }
}

@Composable
fun MobileCategoryChips(categories: List<CuratedCategory>, selected: CuratedCategory, onSelect: (CuratedCategory) -> Unit) {
    // The builder receives the categories, the selected one and onSelect, and is called for each
    // index.
    val content = MobileVelviLiaAppMobileCategoryChipsLambdaInlinedItemsDefaultClosure0x0x4(categories, selected, onSelect)
    LazyRow(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(categories.size) { index -> content(this, index) }
    }
}

/** Selects one category chip. */
internal class MobileUrbeTvAppMobileCategoryChipsClosure1x1x1x1x1(
    private val onSelect: (CuratedCategory) -> Unit,
    private val category: CuratedCategory,
) : () -> Unit {
    /**
     * Calls onSelect with the category fixed at construction, so each chip holds its own instance.
     */
    override fun invoke() = onSelect(category)
}

@Composable
fun MobileChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected chip gets a mint fill with dark text; the others a panel fill with white text.
    Text(
        label,
        Modifier
            .background(if (selected) UrbeColors.Mint else UrbeColors.Panel, RoundedCornerShape(18.dp))
            .border(1.dp, UrbeColors.Stroke, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (selected) UrbeColors.Night else Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
fun MobileLiveList(items: List<LibraryItem>, onPlay: (LibraryItem) -> Unit) {
    // The builder receives the items and onPlay and is called for each index.
    val content = MobileVelviLiaAppMobileLiveListLambdaInlinedItemsDefaultClosure0x0x4(items, onPlay)
    LazyColumn(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items.size) { index -> content(this, index) }
    }
}

@Composable
fun MobileLiveRow(item: LibraryItem, onPlay: (LibraryItem) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(UrbeColors.Panel, UrbeCardShape).clickable { onPlay(item) }.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteArtwork(
            url = item.imageUrl,
            fallback = { Icon(Icons.Default.LiveTv, null, tint = UrbeColors.Mint) },
            modifier = Modifier.size(width = 72.dp, height = 48.dp).background(UrbeColors.MintDark),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A missing current programme shows a fallback text; the next-programme line is
            // omitted when null.
            Text("Ahora: ${item.currentProgram ?: "Sin información"}", color = UrbeColors.Mint, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            item.nextProgram?.let { Text("Después: $it", color = UrbeColors.Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        Icon(Icons.Default.PlayArrow, null, tint = UrbeColors.Mint)
    }
}

@Composable
fun MobilePosterGrid(items: List<LibraryItem>, playable: Boolean, onPlay: (LibraryItem) -> Unit, onMore: () -> Unit) {
    val content = MobileVelviLiaAppMobilePosterGridLambdaInlinedItemsDefaultClosure0x0x5(items, playable, onPlay)
    // Adaptive columns fit as many 108 dp minimum columns as the width allows.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(108.dp),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The effect is keyed on the list size, so onMore runs once per size: when a larger list
        // arrives the last index moves and fires again, and the parent's size check stops it at
        // the end.
        items(items.size) { index ->
            // Reaching the last poster asks for the next page.
            if (index == items.lastIndex) LaunchedEffect(items.size) { onMore() }
            content(this, index)
        }
    }
}

@Composable
fun MobilePosterCard(item: LibraryItem, playable: Boolean, onPlay: (LibraryItem) -> Unit) {
    Column(Modifier.clickable { onPlay(item) }) {
        Box {
            // Posters keep a 2:3 aspect at the cell width.
            RemoteArtwork(
                url = item.imageUrl,
                fallback = { Text(item.name.take(2).uppercase(), color = UrbeColors.Mint, fontSize = 22.sp, fontWeight = FontWeight.Black) },
                modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(UrbeColors.Panel),
            )
            if (playable) {
                // The play badge sits in the bottom-end corner over the artwork.
                Box(Modifier.align(Alignment.BottomEnd).padding(6.dp).size(28.dp).background(UrbeColors.Mint, RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.PlayArrow, null, tint = UrbeColors.Night, modifier = Modifier.size(18.dp))
                }
            }
        }
        Text(item.name, color = Color.White, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun MobileDetailsHeader(item: LibraryItem, facts: List<String>, plot: String, favorite: Boolean, onFavorite: () -> Unit) {
    Row {
        RemoteArtwork(
            url = item.imageUrl,
            fallback = { Text(item.name.take(2).uppercase(), color = UrbeColors.Mint, fontSize = 26.sp, fontWeight = FontWeight.Black) },
            modifier = Modifier.width(118.dp).aspectRatio(2f / 3f).background(UrbeColors.Panel),
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(item.name, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
            if (facts.isNotEmpty()) Text(facts.joinToString(" · "), color = UrbeColors.Muted, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            // The favorite label follows the flag passed in; the click goes to onFavorite.
            ActionPill(if (favorite) "En favoritos" else "Agregar a favoritos", primary = false, onClick = onFavorite)
        }
    }
    Spacer(Modifier.height(12.dp))
    // The plot spans the full width below the row; a blank plot shows a placeholder.
    Text(plot.ifBlank { "Sin sinopsis disponible." }, color = Color(0xFFD0D8DF), fontSize = 14.sp, lineHeight = 20.sp)
}

@Composable
fun MobileMovieDetails(item: LibraryItem, credentials: ProviderCredentials, onPlay: (LibraryItem, PlaybackQueue) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { LibraryRepository(context) }
    val accountStore = repository.accountStore
    val accountClient = repository.accountClient
    val favorite = remember(item.id) { mutableStateOf(false) }
    // Keyed on item.id only; null hides the play pill below.
    val playback = remember(item.id) { PlaybackItemFactory.fromLibrary(item, credentials) }
    var resumeMs by remember(item.id) { mutableStateOf(0L) }
    var plot by remember(item.id) { mutableStateOf(item.overview.orEmpty()) }
    // Loads the favorite flag, the resume position when there is playback, then the provider plot;
    // a failed metadata call keeps the overview.
    LaunchedEffect(item.id) {
        favorite.value = repository.isFavorite(item.id)
        playback?.let { resumeMs = repository.position(it) }
        runCatching { repository.client.fetchVodMetadata(credentials, item.providerItemId ?: item.id, item.name) }
            .onSuccess { plot = it.plot.ifBlank { plot } }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp)) {
        // Facts come only from the library item; metadata here updates only the plot.
        MobileDetailsHeader(item, listOfNotNull(item.year, item.rating, item.genre).filter(String::isNotBlank), plot, favorite.value) {
            // The closure receives the repository, item, account store, favorite state and account
            // client.
            scope.launch { MobileUrbeTvAppMobileMovieDetailsClosure2x1x2x1x9x1x1x1(repository, item, accountStore, favorite, accountClient).invoke(this) }
        }
        Spacer(Modifier.height(16.dp))
        if (playback != null) {
            // With a stored position the label shows it; playback is a one-item queue at index 0.
            ActionPill(if (resumeMs > 0) "Reanudar desde ${formatClock(resumeMs)}" else "Reproducir", primary = true, modifier = Modifier.fillMaxWidth()) {
                onPlay(item, PlaybackQueue(listOf(playback), 0))
            }
        }
    }
}

@Composable
fun MobileSeriesDetails(item: LibraryItem, credentials: ProviderCredentials, onPlay: (LibraryItem, PlaybackQueue) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { LibraryRepository(context) }
    val accountStore = repository.accountStore
    val accountClient = repository.accountClient
    val favorite = remember(item.id) { mutableStateOf(false) }
    val selectedSeason = remember(item.id) { mutableIntStateOf(0) }
    var details by remember(item.id) { mutableStateOf<SeriesDetails?>(null) }
    // Starts as loading text, cleared on success and replaced by the error text on failure.
    var message by remember(item.id) { mutableStateOf<String?>("Cargando temporadas...") }
    LaunchedEffect(item.id) {
        favorite.value = repository.isFavorite(item.id)
        runCatching { repository.client.fetchSeriesDetails(credentials, item.providerItemId ?: item.id, item.name) }
            .onSuccess { details = it; message = null }
            .onFailure { message = it.message ?: "No se pudieron cargar los episodios." }
    }
    // Empty until details load; getOrNull turns an out-of-range season index into no episodes.
    val seasons = details?.seasons.orEmpty()
    val episodes = seasons.getOrNull(selectedSeason.intValue)?.episodes.orEmpty()
    LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // The series plot is used only when non-blank, then the overview, then an empty
            // string.
            MobileDetailsHeader(item, listOfNotNull(item.year, item.rating, item.genre).filter(String::isNotBlank), details?.plot?.ifBlank { null } ?: item.overview.orEmpty(), favorite.value) {
                scope.launch { MobileUrbeTvAppMobileSeriesDetailsClosure2x1x2x1x2x1x1x1(repository, item, accountStore, favorite, accountClient).invoke(this) }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                seasons.forEachIndexed { index, season ->
                    MobileChip(season.name, index == selectedSeason.intValue, remember(index, selectedSeason) {
                        MobileUrbeTvAppMobileSeriesDetailsClosure2x1x2x1x3x1x1x1x1(index, selectedSeason)
                    })
                }
            }
        }
        // The message row is added only while a message is set.
        message?.let { item { Text(it, color = UrbeColors.Muted, fontSize = 14.sp) } }
        // Episodes are keyed by id, so rows keep their identity across season switches.
        items(episodes, key = { it.id }, contentType = MobileUrbeTvAppMobileSeriesDetailsLambdaInlinedItemsDefaultClosure23x0x1x0x2x0x1) { episode ->
            Row(
                Modifier.fillMaxWidth().background(UrbeColors.Panel, RoundedCornerShape(12.dp)).clickable {
                    val queue = episodes.map { PlaybackItemFactory.fromEpisode(it, credentials) }
                    // The queue covers the whole season and starts at the clicked episode's
                    // position; the third episode gives index 2.
                    onPlay(item, PlaybackQueue(queue, episodes.indexOf(episode)))
                }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("${episode.episodeNumber}. ${episode.title}", Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
                Icon(Icons.Default.PlayArrow, null, tint = UrbeColors.Mint)
            }
        }
    }
}
