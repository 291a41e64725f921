/*
 * Builds a TV home screen from the library: a large featured banner, then horizontal rows of
 * recently watched movies and episodes, recent live channels and favorites. RecentHomeScreen loads
 * each list from LibraryRepository into remembered state, merges movies and episodes into one
 * list, and advances a featured index over it on a timer. HomeHero draws the current pick, and
 * RecentRow and RecentCard render each list. Clicks go back out through the onOpenLive and
 * onOpenVod callbacks, so navigation stays with the caller. The banner and each card keep their
 * own focus flag and restyle themselves when focused.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.playback.PlaybackType
import kotlinx.coroutines.delay

/**
 * refreshToken carries no data; any change to its value only restarts the loading effect.
 * adultContentVisible is passed to every repository query.
 */
@Composable
fun RecentHomeScreen(
    refreshToken: Int,
    adultContentVisible: Boolean = false,
    onOpenLive: (LibraryItem) -> Unit,
    onOpenVod: (LibraryItem) -> Unit
) {
    val context = LocalContext.current
    // Remembered without keys, so one repository instance lives for the whole composition instead
    // of being rebuilt on every recomposition.
    val repository = remember { LibraryRepository(context) }
    var live by remember { mutableStateOf(emptyList<LibraryItem>()) }
    var movies by remember { mutableStateOf(emptyList<LibraryItem>()) }
    var episodes by remember { mutableStateOf(emptyList<LibraryItem>()) }
    var favorites by remember { mutableStateOf(emptyList<LibraryItem>()) }
    // Stored unbounded by the timer below; it is only clamped when read into featured.
    var featuredIndex by remember { mutableStateOf(0) }
    // Reloads when refreshToken or the adult setting changes. The four lists load one after
    // another, so the rows can fill in at different moments.
    LaunchedEffect(refreshToken, adultContentVisible) {
        // Limits differ per list: 6 channels, 12 movies, 12 episodes and 14 favorites.
        live = repository.recentItems(PlaybackType.LIVE, 6, adultContentVisible)
        movies = repository.recentItems(PlaybackType.MOVIE, 12, adultContentVisible)
        episodes = repository.recentItems(PlaybackType.EPISODE, 12, adultContentVisible)
        favorites = repository.favorites(14, adultContentVisible)
    }
    // Movies come first, so they crowd out episodes: with 12 movies and 12 episodes the list holds
    // all 12 movies and only the first 2 episodes.
    val homeItems = (movies + episodes).take(14)
    // coerceAtLeast keeps the upper bound at 0 or more, because coerceIn throws when max is below
    // min. With an empty list, -1 becomes 0, getOrNull(0) is null and the hero shows its
    // placeholder. With 3 items and index 5 the clamp gives 2.
    val featured = homeItems.getOrNull(featuredIndex.coerceIn(0, (homeItems.size - 1).coerceAtLeast(0)))

    // Keyed only on the count, so the 7-second timer restarts when items are added or removed. A
    // change of contents with the same count keeps the running loop.
    LaunchedEffect(homeItems.size) {
        if (homeItems.isEmpty()) {
            // Resetting here means the rotation starts from the first item once items appear
            // again.
            featuredIndex = 0
            return@LaunchedEffect
        }
        while (true) {
            delay(7000)
            // Wraps around: with 14 items, index 13 becomes 0. Reading featuredIndex from state
            // gives the latest value on each pass.
            featuredIndex = (featuredIndex + 1) % homeItems.size
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(UrbeColors.Night),
        contentPadding = PaddingValues(bottom = 44.dp)
    ) {
        // The hero always opens through onOpenVod, since homeItems only holds movies and episodes.
        item { HomeHero(featured, onOpenVod) }
        item {
            RecentRow(
                "Seguir mirando", "Tus películas y series recientes aparecerán aquí.", homeItems,
                { item -> if (item.kind == CatalogKind.MOVIES) Icons.Default.Movie else Icons.Default.VideoLibrary },
                { UrbeColors.Mint },
                onOpenVod
            )
        }
        // This is the only row that opens through onOpenLive. All of its cards share the live TV
        // icon.
        item {
            RecentRow(
                "Canales recientes", "Tus últimos canales vistos quedan a mano en esta fila.", live,
                { Icons.Default.LiveTv }, { UrbeColors.Mint }, onOpenLive
            )
        }
        // Sun colour sets favorites apart from the mint rows. Items open through onOpenVod
        // whatever their kind.
        item {
            RecentRow(
                "Favoritos", "Marca películas o series como favoritas para verlas acá.", favorites,
                { item -> if (item.kind == CatalogKind.MOVIES) Icons.Default.Movie else Icons.Default.VideoLibrary },
                { UrbeColors.Sun },
                onOpenVod
            )
        }
    }
}

@Composable
private fun HomeHero(item: LibraryItem?, onOpen: (LibraryItem) -> Unit) {
    // onFocusChanged sits before clickable in the chain, so it sees the focus target that
    // clickable adds. The flag switches the border between 3dp white and 1dp translucent.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(23.dp)
    // Children draw in order, each on top of the last: backdrop, dark overlay, glow, poster, then
    // text. The outer padding comes before background, so the gradient and border are inset.
    // Clicks are turned off while item is null.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(355.dp)
            .padding(start = 28.dp, end = 32.dp, top = 24.dp)
            .background(Brush.horizontalGradient(listOf(Color(0xFF194239), Color(0xFF10221F), Color(0xFF070A0B))), shape)
            .border(if (focused) 3.dp else 1.dp, if (focused) Color.White else Color(0x2643E6A5), shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = item != null) { item?.let(onOpen) }
    ) {
        // Uses the backdrop first, then the poster image, and passes an empty string when there is
        // no item.
        RemoteArtwork(
            url = item?.backdropUrl ?: item?.imageUrl ?: "",
            fallback = {
                Box(Modifier.matchParentSize().background(Brush.linearGradient(listOf(Color(0xFF113847), Color(0xFF081924), Color(0xFF141424)))))
            },
            modifier = Modifier.matchParentSize()
        )
        // Darkest on the left, where the text column sits, and fading toward the right, where the
        // poster shows through.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            UrbeColors.Night.copy(alpha = 0.97f),
                            UrbeColors.Night.copy(alpha = 0.78f),
                            UrbeColors.Night.copy(alpha = 0.22f)
                        )
                    ),
                    shape
                )
        )
        // Drawn before the poster, so the radial glow shows as a halo behind it.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 62.dp)
                .size(260.dp)
                .background(Brush.radialGradient(listOf(UrbeColors.Mint.copy(alpha = 0.22f), Color.Transparent)), CircleShape)
        )
        // Unlike the backdrop layer, this uses imageUrl only.
        RemoteArtwork(
            url = item?.imageUrl ?: "",
            fallback = { Icon(Icons.Default.VideoLibrary, null, tint = Color.White.copy(alpha = 0.56f), modifier = Modifier.size(60.dp)) },
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 50.dp)
                .width(210.dp)
                .height(285.dp)
                .border(1.dp, Color(0x3343E6A5), RoundedCornerShape(20.dp))
        )
        Column(Modifier.align(Alignment.CenterStart).padding(start = 42.dp).width(610.dp)) {
            Text("RECOMENDADOS", color = UrbeColors.Mint, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            Spacer(Modifier.height(11.dp))
            // With no item, the placeholder has an embedded line break and fills the two allowed
            // lines.
            Text(
                text = item?.name ?: "Tu próxima historia\nempieza acá.",
                color = Color.White,
                fontSize = 38.sp,
                lineHeight = 41.sp,
                fontWeight = FontWeight.Black,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = item?.let { homeSubtitle(it) } ?: "Películas · Series",
                color = UrbeColors.Mint,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(9.dp))
            // takeIf turns a blank overview into null, so there are three outcomes: the item's own
            // overview, a generic line for an item without one, or an empty-state message when
            // there is no item.
            Text(
                text = item?.overview?.takeIf { it.isNotBlank() } ?: if (item == null) "Cuando empieces a mirar contenido, este espacio aprenderá de vos y mostrará recomendaciones." else "Una selección rápida para volver a lo que estabas viendo o descubrir algo cercano a tu consumo.",
                color = Color(0xFFD2D9DE),
                fontSize = 14.sp,
                lineHeight = 20.sp,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.width(540.dp)
            )
        }
    }
}

/**
 * The when has no else, so every CatalogKind must be listed here. A movie with a null year reads
 * "Película · Recomendado".
 */
private fun homeSubtitle(item: LibraryItem): String = when (item.kind) {
    CatalogKind.MOVIES -> "Película · ${item.year ?: "Recomendado"}"
    CatalogKind.SERIES -> "Serie · ${item.year ?: "Recomendado"}"
    CatalogKind.LIVE -> "TV en vivo"
}

/**
 * A pill button whose background turns white while focused and mint otherwise. Focus is observed
 * before clickable, as in HomeHero.
 */
@Composable
private fun HeroAction(onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .background(if (focused) Color.White else UrbeColors.Mint, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 19.dp, vertical = 11.dp)
    ) {
        Icon(Icons.Default.PlayArrow, null, tint = UrbeColors.Night)
        Spacer(Modifier.width(7.dp))
        Text("Ver detalle", color = UrbeColors.Night, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Both icon and color are chosen per item, so a single row can mix styles. An empty list replaces
 * the scrolling row with a fixed-height panel showing the empty text.
 */
@Composable
private fun RecentRow(
    title: String,
    empty: String,
    items: List<LibraryItem>,
    icon: (LibraryItem) -> ImageVector,
    color: (LibraryItem) -> Color,
    onOpen: (LibraryItem) -> Unit
) {
    Column(Modifier.padding(top = 27.dp)) {
        Text(title, color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 30.dp, bottom = 12.dp))
        if (items.isEmpty()) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 30.dp)
                    .fillMaxWidth()
                    .height(72.dp)
                    .background(UrbeColors.Panel, RoundedCornerShape(14.dp))
                    .border(1.dp, UrbeColors.Stroke, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.CenterStart
            ) { Text(empty, color = UrbeColors.Muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp)) }
        } else {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                contentPadding = PaddingValues(horizontal = 30.dp, vertical = 8.dp)
            ) {
                // The key joins kind and id, so a movie and a series with the same id ("MOVIES:5"
                // and "SERIES:5") stay distinct. Within one list, kind plus id must not repeat,
                // because lazy keys have to be unique.
                items(items, key = { item -> "${item.kind}:${item.id}" }) { item ->
                    RecentCard(item, icon(item), color(item)) { onOpen(item) }
                }
            }
        }
    }
}

@Composable
private fun RecentCard(item: LibraryItem, icon: ImageVector, color: Color, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // scale comes before the focus and click modifiers, so the whole card grows by 4.5% when
    // focused.
    Column(
        modifier = Modifier
            .width(224.dp)
            .scale(if (focused) 1.045f else 1f)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(122.dp)
                .background(Brush.linearGradient(listOf(color, color.copy(alpha = 0.4f), UrbeColors.Panel)), UrbeCardShape)
                .border(if (focused) 3.dp else 1.dp, if (focused) Color.White else UrbeColors.Stroke, UrbeCardShape),
            contentAlignment = Alignment.Center
        ) {
            // The backdrop is preferred and the poster is the fallback. The per-row icon is the
            // fallback content.
            RemoteArtwork(
                url = item.backdropUrl ?: item.imageUrl,
                fallback = { Icon(icon, null, tint = Color(0x66FFFFFF), modifier = Modifier.size(44.dp)) },
                modifier = Modifier.matchParentSize()
            )
            // Drawn over the artwork, this darkens toward the bottom, under the play badge.
            Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC05070B)))))
            Box(Modifier.align(Alignment.BottomEnd).padding(10.dp).size(34.dp).background(UrbeColors.Mint, CircleShape), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.PlayArrow, null, tint = UrbeColors.Night, modifier = Modifier.size(21.dp))
            }
        }
        Spacer(Modifier.height(9.dp))
        Text(item.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            when (item.kind) {
                CatalogKind.MOVIES -> "Película"
                CatalogKind.SERIES -> "Serie"
                CatalogKind.LIVE -> "TV en vivo"
            },
            color = UrbeColors.Muted,
            fontSize = 11.sp
        )
    }
}
