/*
 * Tears down the player when the Compose effect leaves. It stops any transcode for the current
 * item, detaches the frame and event listeners, and then stops, clears and releases ExoPlayer.
 */
package com.velvilia.player.playback

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.video.VideoFrameMetadataListener

class PlayerReleaseDisposable(
    private val queue: PlaybackQueue,
    private val exoPlayer: ExoPlayer,
    private val videoFrameListener: VideoFrameMetadataListener,
    private val listener: PlaybackListener,
    private val currentIndexState: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        queue.items.getOrNull(currentIndexState.intValue)?.let { item ->
            TranscodeStopper.stopIfNeeded(item)
        }
        // The listeners are removed before stop, so the stop does not send state callbacks into
        // the screen's state.
        exoPlayer.clearVideoFrameMetadataListener(videoFrameListener)
        exoPlayer.removeListener(listener)
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        exoPlayer.release()
    }
}
