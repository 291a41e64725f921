/*
 * Holds a target live offset and its bounds, in milliseconds.
 */
package com.velvilia.player.playback

data class LiveOffsetConfig(
    val targetOffsetMs: Long,
    val minOffsetMs: Long,
    val maxOffsetMs: Long
)
