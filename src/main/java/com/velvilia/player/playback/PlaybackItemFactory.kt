/*
 * Builds PlaybackItem values (stream Uri, type and extension) from catalog previews, series
 * episodes, saved library items and history entries. When no usable stored URL exists, the Uri is
 * assembled from the provider credentials as server/route/username/password/id.extension, with the
 * route chosen by content type. Library and history items prefer their persisted URL, and a
 * library item without one is passed on to fromCatalog. Series catalog and library entries return
 * null, so episodes come only from fromEpisode or from history entries.
 */
package com.velvilia.player.playback

import android.net.Uri

import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.CatalogPreview
import com.velvilia.player.data.HistoryEntry
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.ProviderCredentials
import com.velvilia.player.data.SeriesEpisode

object PlaybackItemFactory {
    fun fromCatalog(
        item: CatalogPreview,
        kind: CatalogKind,
        credentials: ProviderCredentials,
    ): PlaybackItem? {
        // A SERIES kind yields null, so callers must handle a missing item; only LIVE and MOVIES
        // produce one.
        val type = when (kind) {
            CatalogKind.LIVE -> PlaybackType.LIVE
            CatalogKind.MOVIES -> PlaybackType.MOVIE
            CatalogKind.SERIES -> return null
        }
        val route = if (type == PlaybackType.LIVE) "live" else "movie"
        val playbackExtension = item.extension?.trim()?.trimStart(*charArrayOf())
            ?.takeIf { it.isNotBlank() }
            ?: if (type == PlaybackType.LIVE) "" else ""
        // Username, password and id each go through Uri.encode so reserved characters stay inside
        // one path segment; for example a username "a b" becomes "a%20b", while serverUrl is used
        // as given.
        val uri = Uri.parse(
            "${credentials.serverUrl.trimEnd(*charArrayOf())}/$route/" +
                "${Uri.encode(credentials.username)}/${Uri.encode(credentials.password)}/" +
                "${Uri.encode(item.id)}.$playbackExtension",
        )
        return PlaybackItem(
            id = item.id,
            title = item.name,
            uri = uri,
            type = type,
            isLive = type == PlaybackType.LIVE,
            extension = playbackExtension,
        )
    }

    /**
     * Always returns an item on the series route, built only from credentials, since an episode
     * carries no stored URL to prefer.
     */
    fun fromEpisode(
        episode: SeriesEpisode,
        credentials: ProviderCredentials,
    ): PlaybackItem {
        val extension = episode.extension.trim().trimStart(*charArrayOf()).ifBlank { null } ?: ""
        return PlaybackItem(
            id = episode.id,
            title = "${episode.seasonNumber}${episode.episodeNumber}${episode.title}",
            uri = Uri.parse(
                credentials.serverUrl.trimEnd(*charArrayOf()) +
                    "/series/${Uri.encode(credentials.username)}/${Uri.encode(credentials.password)}/" +
                    "${Uri.encode(episode.id)}.${extension}",
            ),
            type = PlaybackType.EPISODE,
            isLive = false,
            extension = extension,
        )
    }

    fun fromLibrary(
        item: LibraryItem,
        credentials: ProviderCredentials,
    ): PlaybackItem? {
        // A blank stored URL counts as missing; that path rebuilds the URL through fromCatalog and
        // so carries no current or next program details.
        val persistedUrl = item.playbackUrl?.takeIf { it.isNotBlank() }
        if (persistedUrl == null) {
            return fromCatalog(
                item = CatalogPreview(item.id, item.name, null, item.imageUrl, item.extension),
                kind = item.kind,
                credentials = credentials,
            )
        }
        val type = when (item.kind) {
            CatalogKind.LIVE -> PlaybackType.LIVE
            CatalogKind.MOVIES -> PlaybackType.MOVIE
            CatalogKind.SERIES -> return null
        }
        val persistedExtension = item.extension ?: if (type == PlaybackType.LIVE) "" else ""
        // MKV movies behind the smart proxy are routed through the remux endpoint.
        val playbackUrl = if (
            type == PlaybackType.MOVIE &&
            persistedExtension.trim().trimStart(*charArrayOf()).equals("mkv", ignoreCase = true) &&
            persistedUrl.contains("/proxy/vod/smart/")
        ) {
            // Example: .../proxy/vod/smart/42.mkv becomes .../proxy/vod/remux/42, because the text
            // from the last dot onward is dropped.
            persistedUrl.replace("/proxy/vod/smart/", "/proxy/vod/remux/").substringBeforeLast(".", persistedUrl) + ""
        } else {
            persistedUrl
        }
        // Checked on the final URL, so a persisted URL that already points at the remux endpoint
        // also loses its stored extension in favour of the fixed value.
        val stableExtension = if (playbackUrl.contains("/proxy/vod/remux/")) "" else persistedExtension
        // Only this path copies the current and next program fields onto the item.
        return PlaybackItem(
            id = item.id,
            title = item.name,
            uri = Uri.parse(playbackUrl),
            type = type,
            isLive = type == PlaybackType.LIVE,
            extension = stableExtension,
            currentProgram = item.currentProgram,
            currentDescription = item.currentDescription,
            currentStart = item.currentStart,
            currentEnd = item.currentEnd,
            nextProgram = item.nextProgram,
        )
    }

    /**
     * Unlike the other builders, this one maps all three playback types to a route and never
     * returns null.
     */
    fun fromHistory(
        entry: HistoryEntry,
        credentials: ProviderCredentials,
    ): PlaybackItem {
        val route = when (entry.type) {
            PlaybackType.LIVE -> "live"
            PlaybackType.MOVIE -> "movie"
            PlaybackType.EPISODE -> "series"
        }
        val extension = entry.extension?.trim()?.trimStart(*charArrayOf())?.takeIf { it.isNotBlank() }
            ?: if (entry.type == PlaybackType.LIVE) "" else ""
        // A non-blank stored URL wins, but the extension above is still taken from the entry even
        // when that stored URL is used.
        val uri = entry.playbackUrl?.takeIf { it.isNotBlank() }?.let(Uri::parse) ?: Uri.parse(
            "${credentials.serverUrl.trimEnd(*charArrayOf())}/$route/" +
                "${Uri.encode(credentials.username)}/${Uri.encode(credentials.password)}/" +
                "${Uri.encode(entry.id)}.$extension",
        )
        return PlaybackItem(
            id = entry.id,
            title = entry.title,
            uri = uri,
            type = entry.type,
            isLive = entry.type == PlaybackType.LIVE,
            extension = extension,
        )
    }
}
