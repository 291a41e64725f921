/*
 * Describes one playable entry by URI, type, extension and live flag, plus optional current and
 * next programme details that default to null.
 */
package com.velvilia.player.playback

import android.net.Uri

data class PlaybackItem(
    val id: String,
    val title: String,
    val uri: Uri,
    val type: PlaybackType,
    val isLive: Boolean,
    val extension: String,
    val currentProgram: String? = null,
    val currentDescription: String? = null,
    val currentStart: Long? = null,
    val currentEnd: Long? = null,
    val nextProgram: String? = null,
)
