package com.velvilia.player.data

/**
 * Inspected counts every provider entry read; accepted only those the taxonomy kept.
 */
data class StreamSyncResult(
    val inspected: Int,
    val accepted: Int,
)
