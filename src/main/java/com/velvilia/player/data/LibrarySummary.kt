package com.velvilia.player.data

data class LibrarySummary(
    val kind: CatalogKind,
    val totalProvider: Int,
    val visibleItems: Int,
    val updatedAtMillis: Long,
) {
    /**
     * A provider catalog synced within the last twelve hours is served without a new sync.
     */
    fun isFresh(now: Long = System.currentTimeMillis()): Boolean = now - updatedAtMillis in 0 until FRESH_MS

    private companion object {
        /**
         * Twelve hours is 43,200,000 ms. A time ahead of now gives a negative age, which is not
         * fresh.
         */
        const val FRESH_MS = 12 * 60 * 60 * 1000L
    }
}
