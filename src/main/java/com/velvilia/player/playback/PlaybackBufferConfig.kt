/*
 * Holds four buffer durations in milliseconds. from() lowercases the profile, so "FAST" matches
 * fast, and any unknown or empty name gets the 30 000/140 000 set. vod() returns a smaller set.
 */
package com.velvilia.player.playback

internal data class PlaybackBufferConfig(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForRebufferMs: Int,
) {
    companion object {
        fun from(profile: String): PlaybackBufferConfig = when (profile.lowercase()) {
            "fast" -> PlaybackBufferConfig(18_000, 75_000, 5_000, 9_000)
            "stable" -> PlaybackBufferConfig(45_000, 240_000, 10_000, 22_000)
            else -> PlaybackBufferConfig(30_000, 140_000, 7_000, 14_000)
        }

        fun vod(): PlaybackBufferConfig = PlaybackBufferConfig(12_000, 45_000, 2_500, 6_000)
    }
}
