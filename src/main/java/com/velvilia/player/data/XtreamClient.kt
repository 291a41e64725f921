/*
 * Talks to an Xtream-style player API to authenticate accounts, load catalog summaries and series
 * or VOD details, and stream a classified catalog in batches. Each public call first normalizes
 * the server URL and then builds a Retrofit API over one shared OkHttp client, so all requests
 * share its timeouts and connection pool. Responses are read as loose Gson trees through the
 * string, firstString and asArrayOrEmpty helpers, which turn missing or JSON-null values into
 * empty text or empty arrays. streamFilteredCatalog alone bypasses Retrofit and issues a raw
 * OkHttp request, so the content array can be parsed one element at a time instead of loaded
 * whole.
 */
package com.velvilia.player.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.internal.Streams
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class XtreamClient {

    /**
     * Allows 15 s to connect, 45 s between reads and 60 s for the whole call. In OkHttp the call
     * timeout includes reading the body, so a streamed catalog must also finish within a minute.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Logs in with the trimmed username and the unmodified password. The account is accepted only
     * when auth is 1 and status equals Active in any letter case. The returned session stores the
     * untrimmed username, because the copy replaces only serverUrl.
     */
    suspend fun authenticate(credentials: ProviderCredentials): ProviderSession {
        val baseUrl = normalizeServerUrl(credentials.serverUrl)
        val response = createApi(baseUrl).authenticate(
            username = credentials.username.trim(),
            password = credentials.password
        )

        val userInfo = response.userInfo ?: error("El proveedor no devolvió información de usuario.")
        val isActiveAccount = userInfo.auth == 1 && userInfo.status.orEmpty().equals("Active", ignoreCase = true)
        if (!isActiveAccount) {
            // Uses the provider's own message when it is not blank; otherwise a generic
            // inactive-account message is thrown.
            throw IllegalStateException(userInfo.message?.takeIf { it.isNotBlank() } ?: "La cuenta no está activa.")
        }

        val normalizedCredentials = credentials.copy(serverUrl = baseUrl.removeSuffix("/"))
        return ProviderSession(
            credentials = normalizedCredentials,
            status = userInfo.status ?: "Active",
            expirationDate = userInfo.expirationDate,
            maxConnections = userInfo.maxConnections,
            serverTimezone = response.serverInfo.timezone
        )
    }

    /**
     * Makes two requests, categories first and then content. It returns every category but builds
     * previews from only the first PREVIEW_LIMIT content items, while totalItems counts the full
     * array. Series items read series_id and cover; other kinds read stream_id and stream_icon.
     */
    suspend fun fetchCatalog(credentials: ProviderCredentials, kind: CatalogKind): CatalogSnapshot {
        val baseUrl = normalizeServerUrl(credentials.serverUrl)
        val api = createApi(baseUrl)
        val username = credentials.username.trim()
        val password = credentials.password

        val categories = api.catalog(username, password, kind.categoryAction).asArrayOrEmpty().mapNotNull { element ->
            val item = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val id = item.string("category_id") ?: return@mapNotNull null
            // Category names left blank by the provider become a placeholder, as blank item names
            // do below.
            CatalogCategory(id = id, name = item.string("category_name").orEmpty().ifBlank { "Sin nombre" })
        }

        val content = api.catalog(username, password, kind.contentAction).asArrayOrEmpty()
        // take runs before mapping, so of 100 items only the first 36 are ever converted. Any
        // non-object among those 36 leaves fewer previews.
        val previews = content
            .asSequence()
            .take(PREVIEW_LIMIT)
            .mapNotNull { element ->
                val item = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val id = if (kind == CatalogKind.SERIES) {
                    item.string("series_id")
                } else {
                    item.string("stream_id")
                } ?: return@mapNotNull null
                CatalogPreview(
                    id = id,
                    name = item.string("name").orEmpty().ifBlank { "Sin título" },
                    categoryId = item.string("category_id"),
                    imageUrl = if (kind == CatalogKind.SERIES) {
                        item.string("cover")
                    } else {
                        item.string("stream_icon")
                    },
                    extension = item.string("container_extension").orEmpty()
                )
            }
            .toList()

        return CatalogSnapshot(
            kind = kind,
            categories = categories,
            totalItems = content.size(),
            preview = previews
        )
    }

    /**
     * Builds seasons from the episodes object, whose keys are season numbers, and takes season
     * names from the separate seasons array when it is present. Throws when the response is not an
     * object, has no episodes object, or yields no season with episodes.
     */
    suspend fun fetchSeriesDetails(
        credentials: ProviderCredentials,
        seriesId: String,
        fallbackTitle: String
    ): SeriesDetails {
        val api = createApi(normalizeServerUrl(credentials.serverUrl))
        val response = api.seriesInfo(
            username = credentials.username.trim(),
            password = credentials.password,
            seriesId = seriesId
        ).takeIf { it.isJsonObject }?.asJsonObject
            ?: error("El proveedor no devolvió episodios.")

        val episodesObject = response.getAsJsonObject("episodes")
            ?: error("La serie no contiene episodios.")
        // Maps season_number to a display name. Entries without a numeric season_number are
        // skipped, and blank names get a numbered default.
        val seasonNames = response.getAsJsonArray("seasons")
            ?.mapNotNull { element ->
                val season = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val number = season.string("season_number")?.toIntOrNull() ?: return@mapNotNull null
                number to season.string("name").orEmpty().ifBlank { "Temporada $number" }
            }
            ?.toMap()
            ?: emptyMap()

        // Example: the keys '2', '1' and 'extras' give seasons 1 then 2. 'extras' is dropped
        // because it is not a number, and a season whose list is empty or not an array is dropped
        // by the filter below.
        val seasons = episodesObject.entrySet()
            .mapNotNull { (seasonKey, episodeArray) ->
                val seasonNumber = seasonKey.toIntOrNull() ?: return@mapNotNull null
                val episodes = episodeArray.asArrayOrEmpty().mapNotNull { episodeElement ->
                    val episode = episodeElement.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                    val episodeId = episode.string("id") ?: return@mapNotNull null
                    // Falls back from episode_num to episode_number, and then to 0 when neither
                    // parses as an integer, so unnumbered episodes sort first.
                    val episodeNumber = episode.string("episode_num")?.toIntOrNull()
                        ?: episode.string("episode_number")?.toIntOrNull()
                        ?: 0
                    SeriesEpisode(
                        id = episodeId,
                        title = episode.string("title").orEmpty().ifBlank { "Episodio $episodeNumber" },
                        episodeNumber = episodeNumber,
                        seasonNumber = seasonNumber,
                        extension = episode.string("container_extension")
                    )
                }.sortedBy { it.episodeNumber }

                SeriesSeason(
                    number = seasonNumber,
                    name = seasonNames[seasonNumber] ?: "Temporada $seasonNumber",
                    episodes = episodes
                )
            }
            .filter { season -> season.episodes.isNotEmpty() }
            .sortedBy { it.number }

        if (seasons.isEmpty()) {
            throw IllegalStateException("La serie no contiene episodios disponibles.")
        }

        // info may be absent; the string helpers then return empty text, and the title falls back
        // to fallbackTitle.
        val info = response.getAsJsonObject("info")
        return SeriesDetails(
            seriesId = seriesId,
            title = info.string("name").orEmpty().ifBlank { fallbackTitle },
            plot = info.string("plot").orEmpty().ifBlank { "" },
            cover = info.string("cover").orEmpty().ifBlank { "" },
            backdrop = info.firstString("backdrop_path").orEmpty(),
            rating = info.string("rating").orEmpty().ifBlank { "" },
            releaseDate = info.string("releaseDate") ?: info.string("release_date") ?: "",
            genre = info.string("genre").orEmpty().ifBlank { "" },
            seasons = seasons
        )
    }

    /**
     * Unlike fetchSeriesDetails, this does not throw on a non-object response; it returns metadata
     * that holds only fallbackTitle. Fields are read from the info object, or from the whole
     * response when info is missing.
     */
    suspend fun fetchVodMetadata(
        credentials: ProviderCredentials,
        vodId: String,
        fallbackTitle: String
    ): MediaMetadata {
        val api = createApi(normalizeServerUrl(credentials.serverUrl))
        val response = api.vodInfo(
            username = credentials.username.trim(),
            password = credentials.password,
            vodId = vodId
        ).takeIf { it.isJsonObject }?.asJsonObject
            ?: return MediaMetadata(fallbackTitle, "", "", "", "", "", "", "")

        val info = response.getAsJsonObject("info") ?: response
        val movieData = response.getAsJsonObject("movie_data")
        return MediaMetadata(
            title = info.string("name") ?: movieData.string("name") ?: fallbackTitle,
            plot = info.string("plot").orEmpty().ifBlank { "" },
            poster = info.string("movie_image")
                ?: info.string("cover_big")
                ?: movieData.string("stream_icon")
                ?: "",
            backdrop = info.firstString("backdrop_path").orEmpty(),
            year = info.string("year") ?: info.string("releasedate")?.take(4) ?: "",
            duration = info.string("duration").orEmpty(),
            rating = info.string("rating").orEmpty(),
            genre = info.string("genre").orEmpty()
        )
    }

    /**
     * Reads the content list as a stream, keeps only items the taxonomy can classify
     * and hands them to [onBatch] in groups of at most [SYNC_BATCH_SIZE].
     */
    suspend fun streamFilteredCatalog(
        credentials: ProviderCredentials,
        kind: CatalogKind,
        onBatch: (List<LibraryItem>) -> Unit
    ): StreamSyncResult {
        val baseUrl = normalizeServerUrl(credentials.serverUrl)
        val api = createApi(baseUrl)
        val username = credentials.username.trim()
        // Category names only help classification, so a failed lookup falls back to an empty map.
        val categoryLookup = runCatching {
            api.catalog(username, credentials.password, kind.categoryAction).asArrayOrEmpty().mapNotNull { element ->
                val category = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val categoryId = category.string("category_id") ?: return@mapNotNull null
                categoryId to category.string("category_name").orEmpty()
            }.toMap()
        }.getOrDefault(emptyMap())

        // Targets player_api.php under the normalized base URL, with the credentials and the
        // content action as query parameters; HttpUrl encodes each value.
        val url = baseUrl.toHttpUrl().newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", credentials.password)
            .addQueryParameter("action", kind.contentAction)
            .build()
        val request = Request.Builder().url(url).get().build()
        // totalInspected counts every array element, including skipped ones, while totalAccepted
        // counts only the items added to a batch.
        var totalInspected = 0
        var totalAccepted = 0
        val batch = ArrayList<LibraryItem>(SYNC_BATCH_SIZE)

        // execute runs synchronously on the calling thread, and use closes the response even when
        // parsing throws. In that case, batches already passed to onBatch stay delivered, but the
        // pending partial batch is never sent.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("El proveedor respondió HTTP ${response.code}.")
            }
            val body = response.body ?: error("El proveedor devolvió una respuesta vacía.")
            // Streams.parse reads one array element at a time into a JsonElement, so only the
            // current element and the pending batch are held as trees, not the whole catalog.
            JsonReader(InputStreamReader(body.byteStream())).use { reader ->
                if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                    reader.skipValue()
                    throw IllegalStateException("El proveedor no devolvió un catálogo válido.")
                }
                reader.beginArray()
                while (reader.hasNext()) {
                    totalInspected++
                    val item = Streams.parse(reader).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    val id = (if (kind == CatalogKind.SERIES) item.string("series_id") else item.string("stream_id"))
                        ?: continue
                    // Items with a blank name are skipped, as are non-objects and items for which
                    // LibraryTaxonomy.classify returns null.
                    val title = item.string("name").orEmpty().takeIf { it.isNotBlank() } ?: continue
                    val categoryId = item.string("category_id")
                    val categoryName = categoryId?.let(categoryLookup::get)
                    val genre = item.string("genre")
                    // The classification text joins the category name and genre with a space; for
                    // example, 'Kids' and 'Animation' give 'Kids Animation'. An unknown category
                    // id leaves only the genre.
                    val classification = LibraryTaxonomy.classify(kind, title, listOfNotNull(categoryName, genre).joinToString(" ")) ?: continue
                    batch += LibraryItem(
                        id = id,
                        kind = kind,
                        name = title,
                        category = classification.category,
                        quality = classification.quality,
                        imageUrl = if (kind == CatalogKind.SERIES) item.string("cover") else item.string("stream_icon"),
                        extension = item.string("container_extension")
                    )
                    totalAccepted++
                    if (batch.size >= SYNC_BATCH_SIZE) {
                        // Passes a copy because batch is cleared and reused right after. With 600
                        // accepted items, onBatch receives 250, 250 and, after the loop, 100.
                        onBatch(batch.toList())
                        batch.clear()
                    }
                }
                reader.endArray()
            }
        }

        // Flushes the last partial batch after the response is closed; this is reached only when
        // parsing finished without an exception.
        if (batch.isNotEmpty()) {
            onBatch(batch.toList())
        }

        return StreamSyncResult(
            inspected = totalInspected,
            accepted = totalAccepted
        )
    }

    /**
     * Builds a new Retrofit instance for each call on the shared client. Retrofit requires baseUrl
     * to end with '/', which normalizeServerUrl guarantees.
     */
    private fun createApi(baseUrl: String): XtreamApi {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(XtreamApi::class.java)
    }

    companion object {
        /**
         * Maximum number of content items that fetchCatalog converts into previews.
         */
        private const val PREVIEW_LIMIT = 36
        /**
         * Maximum number of items per onBatch call in streamFilteredCatalog, and also the initial
         * capacity of the batch list.
         */
        private const val SYNC_BATCH_SIZE = 250

        /** Adds a scheme if missing, strips known API paths and ends the URL with a single slash. */
        fun normalizeServerUrl(rawUrl: String): String {
            val cleaned = rawUrl.trim()
            // Blank input fails with IllegalArgumentException from require, carrying the
            // user-facing message.
            require(cleaned.isNotBlank()) { "Escribe la dirección del servidor." }
            val withScheme = if (cleaned.startsWith("http://", ignoreCase = true) ||
                cleaned.startsWith("https://", ignoreCase = true)
            ) {
                cleaned
            } else {
                "http://$cleaned"
            }
            val withoutApiPath = withScheme
                .substringBefore("/player_api.php")
                .substringBefore("/get.php")
                .trimEnd('/')
            return "$withoutApiPath/"
        }
    }
}

/**
 * Lets callers iterate a missing or non-array JSON value as an empty array without branching.
 */
internal fun JsonElement?.asArrayOrEmpty(): JsonArray {
    return if (this != null && isJsonArray) asJsonArray else JsonArray()
}

/**
 * Returns empty text, never null, for a null object, a missing key or a JSON null. Other
 * primitives are read through asString, so a numeric id 42 becomes '42'.
 */
internal fun JsonObject?.string(key: String): String {
    return this?.get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
}

// Reads a primitive or the first element of an array; blank values become "".
internal fun JsonObject?.firstString(key: String): String {
    // An object value, an empty array or a JSON-null first element also yields empty text.
    return this?.get(key)?.takeIf { !it.isJsonNull }?.let { value ->
        when {
            value.isJsonArray -> value.asJsonArray.firstOrNull()?.takeIf { !it.isJsonNull }?.asString
            value.isJsonPrimitive -> value.asString
            else -> null
        }
    }?.takeIf { it.isNotBlank() }.orEmpty()
}
