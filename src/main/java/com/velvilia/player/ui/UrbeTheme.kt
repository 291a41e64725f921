/*
 * Holds the palette, the shared rounded card shape and RemoteArtwork. RemoteArtwork downloads and
 * decodes an image from a URL on the IO dispatcher, and shows a composable supplied by the caller
 * until a bitmap exists.
 */
package com.velvilia.player.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's palette: dark surfaces with mint accents. */
object UrbeColors {
    val DeepNight = Color(0xFF030508)
    val Night = Color(0xFF05070B)
    val Mint = Color(0xFF43E6A5)
    val MintDark = Color(0xFF123D30)
    val Panel = Color(0xFF0C1119)
    val Danger = Color(0xFFFF6B6B)
    val Muted = Color(0xFF9AA6B2)
    val Stroke = Color(0x22FFFFFF)
    val Sun = Color(0xFFFFC857)
}

/**
 * Shape shared by cards; RemoteArtwork also clips to it.
 */
val UrbeCardShape = RoundedCornerShape(16.dp)

/**
 * Loads the image off the main thread; the fallback shows while the URL is blank, while it loads
 * and when it fails.
 */
@Composable
fun RemoteArtwork(
    url: String?,
    fallback: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // produceState starts at null and restarts whenever url changes, so a new URL shows the
    // fallback until its own image decodes.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        // A null or blank URL yields null without any network call.
        value = url?.takeIf { it.isNotBlank() }?.let { address ->
            withContext(Dispatchers.IO) {
                // Network errors, decode errors and a null from decodeStream all end as null. use
                // closes the stream in every case.
                runCatching { URL(address).openStream().use(BitmapFactory::decodeStream)?.asImageBitmap() }.getOrNull()
            }
        }
    }
    // Clipping the Box rounds the image and the fallback alike.
    Box(modifier.clip(UrbeCardShape), contentAlignment = Alignment.Center) {
        // The delegated state is read once into a local so the null check can smart-cast it.
        val image = bitmap
        if (image != null) Image(image, null, Modifier.fillMaxSize(), contentScale = contentScale) else fallback()
    }
}
