/*
 * Shows the TV catalog of one CatalogKind. One effect loads the stored catalog and then a sync
 * from LibraryRepository, and a second effect turns the chosen category, quality, kids and adult
 * flags into CatalogCategoryRow lists. The rows render as a LazyColumn of LazyRow carousels of
 * LibraryCard. Focus properties tie each card to its neighbours and to the other rows, and each
 * focus gain writes the card id and its column into CatalogNavigationState, which the caller
 * keeps, so a later composition can restore focus. Live cards start a preview through
 * LivePreviewHandoff after a short delay, and FilterRow and FilterChip draw the filter pickers.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import android.view.SurfaceView
import androidx.tv.material3.Text
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.CuratedCategory
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.StreamQuality
import com.velvilia.player.playback.LivePreviewHandoff
import kotlinx.coroutines.delay

/** One carousel: the items of a category. */
data class CatalogCategoryRow(
    val category: CuratedCategory,
    val items: List<LibraryItem>,
)

/**
 * Where the focus was in a catalog, kept by the shell so Back from a player or details lands on
 * the same card and each row remembers its column.
 */
class CatalogNavigationState {
    /**
     * The id of the last focused card; the restore effect looks for it in the current rows.
     */
    var focusedItemId by mutableStateOf<String?>(null)
    /**
     * The last focused column of each row, keyed by category name.
     */
    val rowLastIndexes: SnapshotStateMap<String?, Int> = mutableStateMapOf()
}

/**
 * The TV catalog of one kind: category (and, for live, quality) filters over one carousel per
 * category. A focused channel plays a muted preview.
 */
@Composable
fun CatalogScreen(
    kind: CatalogKind,
    kidsMode: Boolean,
    adultContentVisible: Boolean,
    navigationState: CatalogNavigationState,
    livePreviewHandoff: LivePreviewHandoff?,
    onExitLeft: () -> Unit,
    onOpen: (List<LibraryItem>, Int) -> Unit,
) {
    val context = LocalContext.current
    val repository = remember { LibraryRepository(context) }
    var categories by remember { mutableStateOf(emptyList<CuratedCategory>()) }
    var qualities by remember { mutableStateOf(emptyList<StreamQuality>()) }
    // Keyed on kind, so switching kinds resets the filters; categories and rows are not keyed and
    // stay until the next load rebuilds them.
    var category by remember(kind) { mutableStateOf(CuratedCategory.ALL) }
    var quality by remember(kind) { mutableStateOf<StreamQuality?>(null) }
    var rows by remember { mutableStateOf(emptyList<CatalogCategoryRow>()) }
    // While non-null, this text replaces the carousels; it starts as the loading text.
    var message by remember { mutableStateOf<String?>("Cargando catálogo...") }
    // Counts successful loads and is a key of the row effect, so each success rebuilds the rows. A
    // cache hit followed by a good sync gives 1 and then 2, and the rows are built twice.
    var synced by remember { mutableStateOf(0) }
    val focusedPreviewCandidate = remember { mutableStateOf<LibraryItem?>(null) }
    val restoreRequester = remember { FocusRequester() }

    // The stored catalog shows at once; the sync that follows refreshes it when it brings news.
    LaunchedEffect(kind) {
        // The cached result itself is discarded; success only bumps the counter, and the row
        // effect reads the repository.
        runCatching { repository.cached(kind) }.onSuccess { synced++ }
        runCatching { repository.ensureSynced(kind) }
            .onSuccess { synced++ }
            .onFailure { if (synced == 0) message = it.message ?: "No se pudo cargar el catálogo." }
    }
    LaunchedEffect(kind, synced, category, quality, kidsMode, adultContentVisible) {
        // Nothing is built before the first successful load.
        if (synced == 0) return@LaunchedEffect
        // Kids mode allows only the KIDS category.
        categories = if (kidsMode) listOf(CuratedCategory.KIDS) else repository.availableCategories(kind, adultContentVisible)
        qualities = if (kind == CatalogKind.LIVE) repository.availableQualities(kind) else emptyList()
        val shown = when {
            kidsMode -> listOf(CuratedCategory.KIDS)
            // ALL expands to one row per available category except ALL itself; any other choice
            // gives a single row.
            category == CuratedCategory.ALL -> categories.filter { it != CuratedCategory.ALL }
            else -> listOf(category)
        }
        rows = shown.mapNotNull { rowCategory ->
            val items = repository.page(kind, rowCategory, quality, 0, if (shown.size == 1) LibraryRepository.PAGE_SIZE else ROW_LIMIT, adultContentVisible)
            // Categories with no items for this filter get no row.
            items.takeIf { it.isNotEmpty() }?.let { CatalogCategoryRow(rowCategory, it) }
        }
        message = if (rows.isEmpty()) "No hay contenido para este filtro." else null
    }
    // One requester per card, in the same row-by-column shape as rows, rebuilt whenever rows
    // change.
    val rowFocusRequesters = remember(rows) { rows.map { row -> row.items.map { FocusRequester() } } }
    // Returning to the catalog puts the focus back on the card it left from.
    LaunchedEffect(rows) {
        if (rows.isEmpty()) return@LaunchedEffect
        // After a 50 ms wait, focus is requested only if the saved card is still present;
        // otherwise focus is left where it is, and runCatching swallows a request that fails.
        delay(50)
        val restored = rows.any { row -> row.items.any { it.id == navigationState.focusedItemId } }
        runCatching { if (restored) restoreRequester.requestFocus() }
    }

    Column(Modifier.fillMaxSize().background(UrbeColors.Night).padding(top = 28.dp)) {
        Text(kind.label, Modifier.padding(horizontal = 40.dp), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
        // The channel line under the title appears only in the live catalog.
        focusedPreviewCandidate.value?.takeIf { kind == CatalogKind.LIVE }?.let { candidate ->
            Text(
                "${candidate.name} · ${candidate.currentProgram ?: "Sin información"}",
                Modifier.padding(horizontal = 40.dp),
                color = UrbeColors.Muted,
                fontSize = 14.sp,
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(10.dp))
        // The category filter is hidden in kids mode and when there is one category or none.
        if (!kidsMode && categories.size > 1) {
            FilterRow(categories, { it.label }, category) { category = it }
        }
        if (qualities.isNotEmpty()) {
            // A null entry is prepended, labelled "Todas", meaning no quality filter.
            FilterRow(listOf<StreamQuality?>(null) + qualities, { it?.name ?: "Todas" }, quality) { quality = it }
        }
        val current = message
        if (current != null) {
            Text(current, Modifier.padding(40.dp), color = UrbeColors.Muted, fontSize = 16.sp)
        } else {
            // Rows are keyed by category name, so their keys stay stable across reloads.
            val key: (Int, CatalogCategoryRow) -> Any = { _, row -> row.category.name }
            val content = CatalogScreenCatalogContentLambdaInlinedItemsIndexedDefaultClosure11x0x1x0x3(
                rows, kind, rows, rowFocusRequesters, navigationState.rowLastIndexes, navigationState, restoreRequester,
                livePreviewHandoff, onExitLeft, focusedPreviewCandidate, onOpen,
            )
            LazyColumn(contentPadding = PaddingValues(bottom = 40.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                // Items come from the rows read at this composition, with the key and content type
                // built from the same list.
                items(
                    count = rows.size,
                    key = CatalogScreenCatalogContentLambdaInlinedItemsIndexedDefaultClosure11x0x1x0x1(key, rows),
                    contentType = CatalogScreenCatalogContentLambdaInlinedItemsIndexedDefaultClosure11x0x1x0x2(rows),
                ) { index -> content(this, index) }
            }
        }
    }
}

/**
 * The cap per carousel while several rows show.
 */
private const val ROW_LIMIT = 30

/**
 * Draws one category title above a horizontal carousel of its cards, keyed by item id so cards
 * keep their state across reloads.
 */
@Composable
fun CatalogCarouselRow(
    kind: CatalogKind,
    row: CatalogCategoryRow,
    rowIndex: Int,
    allRows: List<CatalogCategoryRow>,
    rowFocusRequesters: List<List<FocusRequester>>,
    rowLastIndexes: SnapshotStateMap<String?, Int>,
    navigationState: CatalogNavigationState,
    restoreRequester: FocusRequester,
    livePreviewHandoff: LivePreviewHandoff?,
    onExitLeft: () -> Unit,
    onPreviewCandidate: (LibraryItem) -> Unit,
    onOpen: (List<LibraryItem>, Int) -> Unit,
) {
    val content = CatalogScreenCatalogCarouselRowLambdaInlinedItemsIndexedDefaultClosure0x1x0x3(
        row.items, rowFocusRequesters, rowIndex, rowLastIndexes, allRows, navigationState, restoreRequester,
        onExitLeft, row, kind, onPreviewCandidate, livePreviewHandoff, onOpen,
    )
    Column {
        Text(row.category.label, Modifier.padding(start = 40.dp, bottom = 8.dp), color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        LazyRow(contentPadding = PaddingValues(horizontal = 40.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(row.items.size, key = { row.items[it].id }) { index -> content(this, index) }
        }
    }
}

/** Links a card to its neighbours, so the D-pad moves between cards and rows as remembered. */
internal class CatalogScreenCatalogCarouselRowClosure1x2x1x2x1x1(
    private val previousRequester: FocusRequester?,
    private val nextRequester: FocusRequester?,
    private val aboveRequester: FocusRequester?,
    private val belowRequester: FocusRequester?,
) : (FocusProperties) -> Unit {
    /**
     * Only non-null neighbours override a direction. The first card has no previous requester, so
     * Left is not overridden, and LibraryCard's key handler then leaves the catalog.
     */
    override fun invoke(properties: FocusProperties) {
        previousRequester?.let { properties.left = it }
        nextRequester?.let { properties.right = it }
        aboveRequester?.let { properties.up = it }
        belowRequester?.let { properties.down = it }
    }
}

/** A focused card becomes the place to return to, and a focused channel the preview candidate. */
internal class CatalogScreenCatalogCarouselRowClosure1x2x1x2x2x1(
    private val navigationState: CatalogNavigationState,
    private val item: LibraryItem,
    private val rowLastIndexes: Map<String?, Int>,
    private val row: CatalogCategoryRow,
    private val index: Int,
    private val kind: CatalogKind,
    private val onPreviewCandidate: (LibraryItem) -> Unit,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Only a focus gain is recorded; losing focus leaves the stored card unchanged.
        if (!state.isFocused) return
        navigationState.focusedItemId = item.id
        // The column is written only when it changed, so refocusing the same card adds no state
        // write.
        if (rowLastIndexes[row.category.name] != index) navigationState.rowLastIndexes[row.category.name] = index
        // Only channels become the preview candidate shown under the title.
        if (kind == CatalogKind.LIVE) onPreviewCandidate(item)
    }
}

/**
 * A poster or channel card. A channel that keeps the focus starts its muted preview, which stops
 * when the card loses the focus or leaves the screen, unless it was handed to the player.
 */
@Composable
fun LibraryCard(
    item: LibraryItem,
    restoreFocus: Boolean,
    modifier: Modifier,
    previousRequester: FocusRequester?,
    nextRequester: FocusRequester?,
    upRequester: FocusRequester?,
    downRequester: FocusRequester?,
    onExitLeft: () -> Unit,
    onFocusedChanged: (FocusState) -> Unit,
    onPointerFocused: () -> Unit,
    onOpen: () -> Unit,
    livePreviewHandoff: LivePreviewHandoff?,
) {
    var focused by remember { mutableStateOf(false) }
    val isLive = item.kind == CatalogKind.LIVE
    // A preview needs focus, a live item and a handoff.
    val showLivePreview = focused && isLive && livePreviewHandoff != null
    var previewPlayer by remember { mutableStateOf<androidx.media3.exoplayer.ExoPlayer?>(null) }
    LaunchedEffect(showLivePreview) {
        if (!showLivePreview) return@LaunchedEffect
        // Focus must stay for PREVIEW_DELAY_MS. Losing it changes the key and cancels the delay,
        // so moving quickly across channels starts no preview.
        delay(PREVIEW_DELAY_MS)
        previewPlayer = livePreviewHandoff?.startPreview(item)
    }
    DisposableEffect(showLivePreview) {
        // The stop closure is built with the value of the flag when this effect ran, and it runs
        // when the flag changes or the card leaves.
        val stop = CatalogScreenLibraryCardLambdaInlinedOnDisposeClosure7x0x1(showLivePreview, livePreviewHandoff, item)
        onDispose {
            // Clearing the player first puts the artwork back before the stop closure runs.
            previewPlayer = null
            stop.dispose()
        }
    }
    val selfRequester = remember { FocusRequester() }
    LaunchedEffect(restoreFocus) {
        // Asked only when restoreFocus is true, so the caller decides which card takes the focus
        // back; a failed request is ignored.
        if (restoreFocus) runCatching { selfRequester.requestFocus() }
    }
    Column(
        modifier
            .width(if (isLive) 220.dp else 150.dp)
            .focusRequester(selfRequester)
            .onFocusChanged { state ->
                focused = state.isFocused
                onFocusedChanged(state)
            }
            .onKeyEvent { event ->
                // The first card's Left leaves the catalog for the menu.
                val exits = event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft && previousRequester == null
                if (exits) onExitLeft()
                exits
            }
            .clickable {
                // A tap records the card as the place to return to before it opens.
                onPointerFocused()
                onOpen()
            },
    ) {
        Box(
            Modifier.fillMaxWidth().height(if (isLive) 124.dp else 214.dp)
                .border(if (focused) 3.dp else 1.dp, if (focused) Color.White else UrbeColors.Stroke, UrbeCardShape),
        ) {
            val player = previewPlayer
            // The video surface replaces the artwork only once the player exists; update hands
            // each new SurfaceView to the player.
            if (showLivePreview && player != null) {
                AndroidView(factory = { SurfaceView(it) }, modifier = Modifier.fillMaxSize(), update = { player.setVideoSurfaceView(it) })
            } else {
                RemoteArtwork(
                    url = item.imageUrl,
                    fallback = { Text(item.name.take(2).uppercase(), color = UrbeColors.Mint, fontSize = 26.sp, fontWeight = FontWeight.Black) },
                    modifier = Modifier.fillMaxSize().background(UrbeColors.Panel),
                    contentScale = if (isLive) ContentScale.Fit else ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(item.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Channels show the current programme, or the category label when there is none.
        if (isLive) Text(item.currentProgram ?: item.category.label, color = UrbeColors.Muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Milliseconds a channel card must keep the focus before its preview starts.
 */
private const val PREVIEW_DELAY_MS = 600L

/**
 * Draws one chip per value in a horizontal list; the content closure decides which chip shows as
 * selected and what a click picks.
 */
@Composable
fun <T> FilterRow(items: List<T>, label: (T) -> String, selected: T, onSelected: (T) -> Unit) {
    val content = CatalogScreenFilterRowLambdaInlinedItemsDefaultClosure0x0x4(items, label, selected, onSelected)
    LazyRow(contentPadding = PaddingValues(horizontal = 40.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(items.size) { index -> content(this, index) }
    }
}

@Composable
fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Text(
        label,
        Modifier
            .background(
                when {
                    // Focus wins over selection, so a focused selected chip shows white, not mint.
                    focused -> Color.White
                    selected -> UrbeColors.Mint
                    else -> UrbeColors.Panel
                },
                RoundedCornerShape(20.dp),
            )
            .border(1.dp, UrbeColors.Stroke, RoundedCornerShape(20.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = if (focused || selected) UrbeColors.Night else Color.White,
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp,
    )
}

/** Picks one filter value. */
internal class CatalogScreenFilterRowClosure1x1x1x1x1<T>(
    private val onSelected: (T) -> Unit,
    private val value: T,
) : () -> Unit {
    /**
     * Each chip holds its own value, so a click reports that value and not the current one.
     */
    override fun invoke() = onSelected(value)
}
