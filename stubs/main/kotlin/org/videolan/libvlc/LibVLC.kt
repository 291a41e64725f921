// Stand-in for org.videolan.libvlc: the served libvlc-all AAR carries only Android native
// libraries that cannot load here. A plain player: it opens the media over HTTP, reports Playing,
// advances its time on the main looper while playing and reports Paused, EndReached or
// EncounteredError; it decodes and draws nothing and has no tracks.
package org.videolan.libvlc

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.videolan.libvlc.util.VLCVideoLayout
import kotlin.concurrent.thread

@Suppress("UNUSED_PARAMETER")
class LibVLC(context: Context, options: List<String>) {
    /**
     * Does nothing here, while libVLC's release frees the native instance once no reference to it
     * remains.
     */
    fun release() = Unit
}

@Suppress("UNUSED_PARAMETER")
class Media(libVlc: LibVLC, val uri: Uri)

@Suppress("UNUSED_PARAMETER")
class MediaPlayer(libVlc: LibVLC) {
    /**
     * Events carry only their type here, while libVLC's events also carry values such as the new
     * time or length.
     */
    class Event(val type: Int) {
        companion object {
            const val Playing = 0x104
            const val Paused = 0x105
            const val Stopped = 0x106
            const val EndReached = 0x109
            const val EncounteredError = 0x10a
            const val TimeChanged = 0x10b
            const val LengthChanged = 0x111
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    class TrackDescription(val id: Int, val name: String)

    private val handler = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    private var opened = false
    private var startedAt = 0L
    private var offset = 0L

    var media: Media? = null
        set(value) {
            field = value
            opened = false
            isPlaying = false
            offset = 0
            length = 0
        }
    var isPlaying = false
        private set
    var length = 0L
        private set
    /**
     * Setting a track id here only stores it and selects nothing, unlike libVLC, where setting the
     * audio or subtitle track switches the stream's track.
     */
    var audioTrack = -1
    var spuTrack = -1

    var time: Long
        get() = if (isPlaying) offset + (now() - startedAt) else offset
        set(value) {
            offset = value.coerceAtLeast(0)
            startedAt = now()
            emit(Event.TimeChanged)
        }

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    fun play() {
        val current = media ?: return
        if (opened) return resume()
        thread(name = "vlc-stand-in-open") {
            val result = runCatching { open(current.uri) }
            handler.post {
                if (media !== current) return@post
                result.onSuccess { lengthMs ->
                    opened = true
                    length = lengthMs
                    emit(Event.LengthChanged)
                    resume()
                }.onFailure { emit(Event.EncounteredError) }
            }
        }
    }

    fun pause() {
        if (!isPlaying) return
        offset = time
        isPlaying = false
        emit(Event.Paused)
    }

    fun stop() {
        offset = time
        isPlaying = false
        handler.removeCallbacksAndMessages(null)
        emit(Event.Stopped)
    }

    fun release() {
        stop()
        listener = null
    }

    /** The layout stays empty: a renderer is not rebuilt here. The display manager is unused. */
    @Suppress("UNUSED_PARAMETER")
    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, enableSubtitles: Boolean, useTextureView: Boolean) = Unit

    /**
     * Does nothing here, where libVLC detaches the video output from its layout.
     */
    fun detachViews() = Unit

    // A stream with no decoder finds no tracks.
    fun getAudioTracks(): Array<TrackDescription>? = null

    fun getSpuTracks(): Array<TrackDescription>? = null

    private fun resume() {
        if (isPlaying) return
        startedAt = now()
        isPlaying = true
        emit(Event.Playing)
        tick()
    }

    private fun tick() {
        handler.postDelayed({
            if (!isPlaying) return@postDelayed
            if (length > 0 && time >= length) {
                offset = length
                isPlaying = false
                emit(Event.EndReached)
            } else {
                emit(Event.TimeChanged)
                tick()
            }
        }, 500)
    }

    private fun emit(type: Int) = listener?.onEvent(Event(type))

    private fun now() = android.os.SystemClock.uptimeMillis()

    /** Opens the stream; a RIFF/WAVE header gives the length, anything else plays with none. */
    private fun open(uri: Uri): Long {
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        try {
            if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
            val header = connection.inputStream.use { it.readNBytes(44) }
            if (header.size < 44 || String(header, 0, 4) != "RIFF") return 0
            val bytes = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val byteRate = bytes.getInt(28).toLong()
            return if (byteRate > 0) bytes.getInt(40).toLong() * 1000 / byteRate else 0
        } finally {
            connection.disconnect()
        }
    }
}
