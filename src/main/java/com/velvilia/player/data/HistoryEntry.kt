/*
 * One watched item with its type, watch time in milliseconds and optional playback URL.
 */
package com.velvilia.player.data

import com.velvilia.player.playback.PlaybackType

data class HistoryEntry(
    val id: String,
    val title: String,
    val type: PlaybackType,
    val extension: String?,
    val watchedAtMillis: Long,
    val playbackUrl: String?,
)
