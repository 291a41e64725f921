package com.velvilia.player.playback

/**
 * The name is stored in history and position keys, so renaming a constant orphans those rows.
 */
enum class PlaybackType {
    /**
     * Reordering or adding constants keeps stored names valid; renaming or removing does not.
     */
    LIVE,
    MOVIE,
    EPISODE,
}
