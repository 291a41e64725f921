// Stand-in for the device's audio output under Robolectric: the host's AudioTrack counts every
// byte written as played at once, so players ran through their streams as fast as data arrived.
// This one plays at the device clock's pace while playing, and never past what it was given.
package com.velvilia.stubs

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ClockedAudioTrack : ShadowAudioTrack() {
    @field:RealObject
    private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var checkedAt = 0L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        // Paced by uptime, unlike ShadowAudioTrack: at 44100 Hz, 100 ms playing adds 4410 frames.
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) playedFrames += (now - checkedAt) * track.sampleRate / 1000
        checkedAt = now
        playedFrames = minOf(playedFrames, super.getPlaybackHeadPosition().toLong())
        return playedFrames.toInt()
    }

    @Implementation
    override fun play() {
        super.play()
        checkedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedFrames = 0
    }
}
