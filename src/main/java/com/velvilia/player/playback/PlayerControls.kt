package com.velvilia.player.playback

import androidx.media3.common.Tracks

/** The track panel open over the VOD player. */
enum class VodPanel { NONE, AUDIO, SUBTITLES }

/** The control row that holds the D-pad focus; null while no row is focused. */
enum class ControlSurface { BUTTONS, TIMELINE }

/** Buttons of the TV player's control row, in display order. */
enum class PlayerButton(val label: String) {
    REWIND("-30 s"),
    PLAY_PAUSE("Pausa"),
    FORWARD("+30 s"),
    AUDIO("Audio"),
    SUBTITLES("Subtítulos"),
}

/**
 * One audio or subtitle option; a null group is the "off" subtitle choice.
 */
data class TrackChoice(
    val label: String,
    val group: Tracks.Group?,
    val trackIndex: Int,
    val selected: Boolean,
)

/** The track panel open over the VLC player. */
enum class VlcPanel { NONE, AUDIO, SUBTITLES }

/** The VLC control row that holds the focus; NONE while the controls only show. */
enum class VlcControlSurface { NONE, BUTTONS, TIMELINE }

/**
 * Buttons of the VLC control row, in display order. moveButton steps through them by ordinal, so
 * reordering entries changes where Left and Right go. The seek labels match the 30 000 ms step in
 * activateButton.
 */
enum class VlcButton(val label: String) {
    REWIND("-30 s"),
    PLAY_PAUSE("Pausa"),
    FORWARD("+30 s"),
    AUDIO("Audio"),
    SUBTITLES("Subtítulos"),
}

/** A VLC track id (-1 turns subtitles off) with its label. */
data class VlcTrackChoice(
    val id: Int,
    val label: String,
    val selected: Boolean,
)
