@file:JvmName("LivePreviewHandoffKt")

package com.velvilia.player.playback

import com.velvilia.player.data.LibraryItem

/**
 * Prefers playbackUrl so a matching preview can be handed off; blank strings count as absent,
 * falling back to previewUrl, else null.
 */
internal fun previewPlaybackUri(item: LibraryItem): String? =
    item.playbackUrl?.takeIf { it.isNotBlank() }
        ?: item.previewUrl?.takeIf { it.isNotBlank() }

internal const val PREVIEW_HTTP_TIMEOUT_MS = 18_000
internal const val PREVIEW_LOG_TAG = "UrbePreview"
internal const val PREVIEW_USER_AGENT = "VelviLia/1.0"
