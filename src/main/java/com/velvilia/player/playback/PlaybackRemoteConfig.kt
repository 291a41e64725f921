/*
 * Holds the live-stream tuning the player reads: latency offsets and buffer sizes, each split
 * between direct and transcoded live streams, with DEFAULT standing in whenever remote values are
 * absent or unreadable.
 */
package com.velvilia.player.playback

data class PlaybackRemoteConfig(
    val directLive: LiveOffsetConfig,
    val transcodedLive: LiveOffsetConfig,
    val directLiveBuffer: LiveBufferConfig,
    val transcodedLiveBuffer: LiveBufferConfig,
) {
    companion object {
        /**
         * Transcoded live gets larger values throughout, e.g. target offset 90,000 ms versus
         * 45,000 ms and min buffer 75,000 ms versus 45,000 ms.
         */
        val DEFAULT = PlaybackRemoteConfig(
            directLive = LiveOffsetConfig(
                targetOffsetMs = 45_000L,
                minOffsetMs = 25_000L,
                maxOffsetMs = 120_000L,
            ),
            transcodedLive = LiveOffsetConfig(
                targetOffsetMs = 90_000L,
                minOffsetMs = 60_000L,
                maxOffsetMs = 240_000L,
            ),
            directLiveBuffer = LiveBufferConfig(
                minBufferMs = 45_000,
                maxBufferMs = 180_000,
                bufferForPlaybackMs = 9_000,
                bufferForRebufferMs = 18_000,
            ),
            transcodedLiveBuffer = LiveBufferConfig(
                minBufferMs = 75_000,
                maxBufferMs = 300_000,
                bufferForPlaybackMs = 15_000,
                bufferForRebufferMs = 30_000,
            ),
        )
    }
}
