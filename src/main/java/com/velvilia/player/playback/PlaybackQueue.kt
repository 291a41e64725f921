package com.velvilia.player.playback

/**
 * Items play in order from index; forceVlc sends the queue to the VLC player instead of ExoPlayer.
 */
data class PlaybackQueue(
    val items: List<PlaybackItem>,
    val index: Int,
    val forceVlc: Boolean = false,
)
