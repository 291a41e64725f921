/*
 * Holds four buffer durations for live playback, all in milliseconds.
 */
package com.velvilia.player.playback

data class LiveBufferConfig(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForRebufferMs: Int
)
