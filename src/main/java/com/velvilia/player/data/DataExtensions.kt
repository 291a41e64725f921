package com.velvilia.player.data

import android.database.Cursor
import java.security.MessageDigest

/**
 * Cursor.getString on a NULL column is implementation-defined, so isNull is checked first and a
 * missing value always comes back as null.
 */
internal fun Cursor.stringOrNull(index: Int): String? = if (isNull(index)) null else getString(index)

/**
 * The first twelve hex digits of the SHA-256, enough to tell two versions of a file apart.
 */
internal fun ByteArray.sha256Prefix(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }.take(12)

/**
 * A hash of what a channel list plays, for exports that carry no version.
 */
internal fun List<CuratedLiveChannel>.stableHash(): String =
    joinToString("\n") { "${it.id}|${it.name}|${it.category}|${it.quality}|${it.position}|${it.playbackUrl}" }
        .toByteArray()
        .sha256Prefix()

/** Escapes LIKE wildcards with a backslash, for queries that use ESCAPE '\'. */
internal fun String.escapeLike(): String = replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
