/*
 * Installs a curated live-channel list into a LibraryStore, either from a bundled JSON asset when
 * no live catalog exists yet or from an export the caller passes in. Both paths build a
 * source-specific token and share one install step, which skips work when that token is already
 * active, then checks the schema, converts and orders channels, writes them in one batch and
 * finishes the sync. The summary returned is read back from the store afterwards.
 */
package com.velvilia.player.data

import android.content.Context
import com.google.gson.Gson
import java.util.Locale

class CuratedLiveCatalog(private val context: Context) {

    fun installFallbackIfNeeded(store: LibraryStore): LibrarySummary {
        // Any existing live summary wins, so the asset is only opened and parsed when the store
        // has no live catalog.
        store.summary(CatalogKind.LIVE)?.let { return it }
        val bytes = context.assets.open(FILE_NAME).use { it.readBytes() }
        val export = Gson().fromJson(bytes.toString(Charsets.UTF_8), CuratedLiveExport::class.java)
        // The version tag is derived from the raw asset bytes.
        return install(store, export, "ASSET-${bytes.sha256Prefix()}")
    }

    /**
     * When the export declares no version, the channel list's stableHash is used in its place.
     */
    fun installRemote(store: LibraryStore, export: CuratedLiveExport): LibrarySummary {
        return install(
            store,
            export,
            "REMOTE-${export.version ?: export.channels.stableHash()}",
        )
    }

    private fun install(
        store: LibraryStore,
        export: CuratedLiveExport,
        sourceVersion: String,
    ): LibrarySummary {
        val token = "CURATED-LIVE-$sourceVersion"
        // When this exact source is already the active live catalog, its stored summary is
        // returned without rewriting anything.
        if (store.isActiveToken(CatalogKind.LIVE, token)) {
            return requireNotNull(store.summary(CatalogKind.LIVE)) {
                "No se pudo abrir la selección de canales."
            }
        }
        // This check runs after the token check, so an already active install is returned before
        // its schema is ever looked at.
        require(export.schemaVersion == SCHEMA_VERSION) {
            "La selección de canales tiene una versión incompatible."
        }
        // Channels whose category or quality string is not an exact enum constant name are dropped
        // rather than failing the install.
        val items = export.channels.asSequence().mapNotNull { channel ->
            val category = runCatching { CuratedCategory.valueOf(channel.category) }.getOrNull()
                ?: return@mapNotNull null
            val quality = runCatching { StreamQuality.valueOf(channel.quality) }.getOrNull()
                ?: return@mapNotNull null
            // Without an explicit extension, derive it from the stream format.
            val extension = channel.extension?.trim()?.trimStart('.')?.takeIf(String::isNotBlank)
                ?: when (channel.streamFormat?.lowercase(Locale.ROOT)) {
                    "hls" -> "m3u8"
                    else -> "ts"
                }
            // Each item is paired with its position only for sorting, which goes by category
            // constant name, quality name, position, then display name; e.g. CINEMA items come
            // before SPORTS items whatever their positions.
            LibraryItem(
                id = channel.id,
                kind = CatalogKind.LIVE,
                name = channel.name,
                category = category,
                quality = quality,
                imageUrl = channel.logo,
                extension = extension,
                playbackUrl = channel.playbackUrl,
                previewUrl = channel.previewUrl?.takeIf(String::isNotBlank),
                currentProgram = channel.epgCurrent?.title,
                currentDescription = channel.epgCurrent?.description,
                currentStart = channel.epgCurrent?.startAt,
                currentEnd = channel.epgCurrent?.endAt,
                nextProgram = channel.epgNext?.title,
            ) to channel.position
        }.sortedWith(
            compareBy(
                { it.first.category.name },
                { it.first.quality?.name.orEmpty() },
                { it.second },
                { it.first.name },
            )
        ).map { it.first }.toList()
        // This also fails when filtering removed every channel, e.g. all of them had unknown
        // categories.
        require(items.isNotEmpty()) { "La selección de canales está vacía." }
        // Items go in as one batch starting at 0, then finishSync closes the same token with
        // items.size passed for both counts.
        store.insertBatch(CatalogKind.LIVE, token, 0, items)
        store.finishSync(CatalogKind.LIVE, token, items.size, items.size)
        return requireNotNull(store.summary(CatalogKind.LIVE)) {
            "No se pudo instalar la selección de canales."
        }
    }

    companion object {
        /**
         * An export with any other schemaVersion is rejected by install.
         */
        private const val SCHEMA_VERSION = 1
        private const val FILE_NAME = "velvilia-curation.json"
    }
}
