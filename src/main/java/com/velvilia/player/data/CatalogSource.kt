package com.velvilia.player.data

/**
 * STALE_CACHE is stored data served because the sync that should have replaced it failed.
 */
enum class CatalogSource {
    CACHE,
    /**
     * NETWORK is data from a sync that completed just now.
     */
    NETWORK,
    STALE_CACHE,
}
