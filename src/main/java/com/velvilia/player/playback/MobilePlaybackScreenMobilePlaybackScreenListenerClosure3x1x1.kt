/*
 * Turns ExoPlayer events for one PlaybackItem into writes to Compose state that the screen reads.
 * Playing state is mirrored, and a start of playback resets the live recovery counter. Errors go
 * through an ordered chain: a single HLS fallback re-prepare, then counter-gated transcode startup
 * retries, then live transcode recovery. Anything left ends as a Spanish error message or a switch
 * to VLC.
 */
package com.velvilia.player.playback

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

class MobilePlaybackScreenMobilePlaybackScreenListenerClosure3x1x1 internal constructor(
    private val isPlayingState: MutableState<Boolean>,
    private val transcodeLiveRecoveryRetryState: MutableIntState,
    private val item: PlaybackItem,
    private val forceVlcState: MutableState<Boolean>,
    private val hlsFallbackAttemptedState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val controlsVisibleState: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val playbackConfigState: MutableState<PlaybackRemoteConfig>,
    private val transcodeStartupRetryState: MutableIntState,
) : Player.Listener {

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
        // Once playback runs, the next outage is counted from zero by
        // shouldRecoverUrbeTranscodedLive.
        if (playing) transcodeLiveRecoveryRetryState.intValue = 0
    }

    override fun onTracksChanged(tracks: Tracks) {
        // This applies only to live items that are not already transcoded, and it only raises
        // forceVlcState.
        if (item.isLive && !item.isUrbeTranscoded && tracks.requiresVlcLiveFallback()) {
            Log.i("UrbeMobilePlayback", "Switching item=${item.id} to VLC after unsupported tracks")
            forceVlcState.value = true
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e(
            "UrbeMobilePlayback",
            "Player error item=${item.id} live=${item.isLive} ext=${item.extension} uri=${item.uri.redactedForLog()} code=${error.errorCode} name=${error.errorCodeName} cause=${error.cause?.javaClass?.simpleName}: ${error.cause?.message}",
            error,
        )
        // The flag is set before the retry, so the HLS fallback runs at most once and a later
        // error skips this branch.
        if (!hlsFallbackAttemptedState.value && shouldRetryAsMobileHls(item, error)) {
            hlsFallbackAttemptedState.value = true
            errorMessageState.value = null
            controlsVisibleState.value = true
            // runCatching only catches exceptions thrown by these calls. Failures after prepare
            // come back through onPlayerError.
            runCatching {
                player.setMediaItem(item.toMobileMediaItem(playbackConfigState.value, useHlsFallback = true))
                player.prepare()
                player.play()
            }.onFailure {
                errorMessageState.value = "No se pudo abrir esta señal."
            }
            return
        }
        // The current count is passed in and then incremented, so each retry raises it by one. The
        // branch only shows a message and does not re-prepare the player.
        if (shouldRetryUrbeTranscodeStartup(item, error, transcodeStartupRetryState.intValue)) {
            transcodeStartupRetryState.intValue++
            errorMessageState.value = "Preparando señal..."
            controlsVisibleState.value = true
            return
        }
        // This check comes after the startup check, so startup retries take precedence when both
        // apply.
        if (shouldRecoverUrbeTranscodedLive(item, error, transcodeLiveRecoveryRetryState.intValue)) {
            transcodeLiveRecoveryRetryState.intValue++
            errorMessageState.value = "Reconectando señal..."
            controlsVisibleState.value = true
            return
        }
        // This is reached only when none of the retry branches above took the error.
        val message = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "No se pudo conectar con la señal."

            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "La señal llegó con formato inválido."

            // Decoder failures on transcoded live items show a message. For any other item they
            // set forceVlcState and return without a message.
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED -> if (item.isLive && item.isUrbeTranscoded) {
                "El dispositivo no pudo decodificar esta señal."
            } else {
                forceVlcState.value = true
                return
            }

            else -> "No se pudo reproducir esta señal."
        }
        errorMessageState.value = message
        controlsVisibleState.value = true
    }
}
