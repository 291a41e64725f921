/*
 * Keeps a local SQLite copy of the catalog, split by kind, together with playback history, resume
 * positions and favorites. A catalog refresh runs in a fixed order: beginSync makes a token,
 * insertBatch writes rows under that token (once or many times), and then either finishSync makes
 * the token active or abandonSync discards its rows. Catalog reads look up the active token in
 * library_summary, through activeToken or a join, and see only rows with that token. So a refresh
 * in progress stays invisible until finishSync, and a kind that has never finished a sync reads as
 * empty.
 */
package com.velvilia.player.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.velvilia.player.playback.PlaybackItem
import com.velvilia.player.playback.PlaybackType

/**
 * SQLiteOpenHelper opens the database lazily on the first use of readableDatabase or
 * writableDatabase. It calls onCreate or onUpgrade at that point, before any query in this class
 * runs.
 */
class LibraryStore(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    /**
     * Builds the full current schema in one pass on a fresh install; onUpgrade is not called in
     * that case, so each column added there must also appear here.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE library_summary (
                kind TEXT PRIMARY KEY NOT NULL,
                sync_token TEXT NOT NULL,
                total_provider INTEGER NOT NULL,
                total_visible INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // The primary key includes sync_token, so the same item can exist at once under the active
        // token and under a token still being filled. The newer copy never overwrites the one
        // readers see.
        db.execSQL(
            """
            CREATE TABLE library_item (
                kind TEXT NOT NULL,
                item_id TEXT NOT NULL,
                name TEXT NOT NULL,
                app_category TEXT NOT NULL,
                quality TEXT,
                image_url TEXT,
                extension TEXT,
                playback_url TEXT,
                preview_url TEXT,
                provider_item_id TEXT,
                source_id INTEGER,
                backdrop_url TEXT,
                overview TEXT,
                year TEXT,
                rating TEXT,
                genre TEXT,
                current_program TEXT,
                current_description TEXT,
                current_start INTEGER,
                current_end INTEGER,
                next_program TEXT,
                position INTEGER NOT NULL,
                sync_token TEXT NOT NULL,
                PRIMARY KEY(kind, item_id, sync_token)
            )
            """.trimIndent(),
        )
        // The column order follows the filters in page and count (kind, token, then quality and
        // category), with position last for the ORDER BY.
        db.execSQL(
            """
            CREATE INDEX library_filter
            ON library_item(kind, sync_token, quality, app_category, position)
            """.trimIndent(),
        )
        // history_key is built as "TYPE:id" in record. Each item has one row per playback type,
        // and playing it again replaces that row instead of adding one.
        db.execSQL(
            """
            CREATE TABLE playback_history (
                history_key TEXT PRIMARY KEY NOT NULL,
                item_id TEXT NOT NULL,
                title TEXT NOT NULL,
                playback_type TEXT NOT NULL,
                extension TEXT,
                playback_url TEXT,
                watched_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // Serves recent(), which filters by type and reads newest first.
        db.execSQL("CREATE INDEX history_type_time ON playback_history(playback_type, watched_at DESC)")
        // position_key uses the same "TYPE:id" form as history_key, so each item has at most one
        // resume marker per type.
        db.execSQL(
            """
            CREATE TABLE playback_position (
                position_key TEXT PRIMARY KEY NOT NULL,
                position_ms INTEGER NOT NULL,
                duration_ms INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // Only item_id is the key, and kind is a plain column. Favoriting an item that has the
        // same id under another kind therefore replaces the earlier row.
        db.execSQL(
            """
            CREATE TABLE favorite_item (
                item_id TEXT PRIMARY KEY NOT NULL,
                kind TEXT NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * Each block runs when oldVersion is below its threshold, so a jump from 6 to 9 runs the <7,
     * <8 and <9 blocks in that order. Every ALTER is wrapped in runCatching: if a column already
     * exists, the error is swallowed and the remaining steps still run.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 5) {
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN playback_url TEXT") }
            runCatching { db.execSQL("ALTER TABLE playback_history ADD COLUMN playback_url TEXT") }
        }
        if (oldVersion < 6) {
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN provider_item_id TEXT") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN source_id INTEGER") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN backdrop_url TEXT") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN overview TEXT") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN year TEXT") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN rating TEXT") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN genre TEXT") }
        }
        if (oldVersion < 7) {
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN current_program TEXT") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN current_description TEXT") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN current_start INTEGER") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN current_end INTEGER") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN next_program TEXT") }
        }
        // IF NOT EXISTS keeps this step harmless on a database that already has the table.
        if (oldVersion < 8) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS favorite_item (
                    item_id TEXT PRIMARY KEY NOT NULL,
                    kind TEXT NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
        }
        if (oldVersion < 9) {
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN preview_url TEXT") }
        }
        if (oldVersion < 3 && newVersion == 3) {
            db.execSQL("DELETE FROM library_item")
            db.execSQL("DELETE FROM library_summary")
        } else if (oldVersion < 4) {
            // IF NOT EXISTS lets this run against a database that already has playback_position.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS playback_position (
                    position_key TEXT PRIMARY KEY NOT NULL,
                    position_ms INTEGER NOT NULL,
                    duration_ms INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
        }
    }

    /**
     * Returns null until finishSync has run at least once for this kind. updated_at is the time of
     * that finishSync call, not of beginSync.
     */
    fun summary(kind: CatalogKind): LibrarySummary? {
        readableDatabase.query(
            "library_summary",
            arrayOf("total_provider", "total_visible", "updated_at"),
            "kind = ?",
            arrayOf(kind.name),
            null,
            null,
            null,
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return LibrarySummary(
                    kind = kind,
                    totalProvider = cursor.getInt(0),
                    visibleItems = cursor.getInt(1),
                    updatedAtMillis = cursor.getLong(2),
                )
            }
        }
        return null
    }

    /**
     * Writes nothing; the token is the kind name plus the current millisecond, such as
     * "MOVIES-1234". It only becomes active when finishSync stores it in library_summary.
     */
    fun beginSync(kind: CatalogKind): String = "${kind.name}-${System.currentTimeMillis()}"

    /**
     * Is false when the kind has no summary row yet, because activeToken then returns null.
     */
    fun isActiveToken(kind: CatalogKind, syncToken: String): Boolean = activeToken(kind) == syncToken

    /**
     * Can be called repeatedly for one sync, each call passing the position where the previous
     * batch stopped.
     */
    fun insertBatch(
        kind: CatalogKind,
        syncToken: String,
        startPosition: Int,
        items: List<LibraryItem>,
    ) {
        // The batch commits as a whole or not at all. Position is startPosition + index, so a
        // batch of 3 starting at 200 gets 200, 201 and 202. An id repeated within the same sync
        // replaces its earlier row, taking the later position.
        transaction(writableDatabase) { db ->
            items.forEachIndexed { index, item ->
                val values = ContentValues().apply {
                    put("kind", kind.name)
                    put("item_id", item.id)
                    put("name", item.name)
                    put("app_category", item.category.name)
                    put("quality", item.quality?.name)
                    put("image_url", item.imageUrl)
                    put("extension", item.extension)
                    put("playback_url", item.playbackUrl)
                    put("preview_url", item.previewUrl)
                    put("provider_item_id", item.providerItemId)
                    put("source_id", item.sourceId)
                    put("backdrop_url", item.backdropUrl)
                    put("overview", item.overview)
                    put("year", item.year)
                    put("rating", item.rating)
                    put("genre", item.genre)
                    put("current_program", item.currentProgram)
                    put("current_description", item.currentDescription)
                    put("current_start", item.currentStart)
                    put("current_end", item.currentEnd)
                    put("next_program", item.nextProgram)
                    put("position", startPosition + index)
                    put("sync_token", syncToken)
                }
                db.insertWithOnConflict(
                    "library_item",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
        }
    }

    /**
     * Switches the active token and prunes in a single transaction. Both steps commit together or
     * neither does.
     */
    fun finishSync(
        kind: CatalogKind,
        syncToken: String,
        totalProvider: Int,
        totalVisible: Int,
    ) {
        // library_summary is keyed by kind, so REPLACE overwrites the previous summary and its
        // token.
        transaction(writableDatabase) { db ->
            db.insertWithOnConflict(
                "library_summary",
                null,
                ContentValues().apply {
                    put("kind", kind.name)
                    put("sync_token", syncToken)
                    put("total_provider", totalProvider)
                    put("total_visible", totalVisible)
                    put("updated_at", System.currentTimeMillis())
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            // Removes every row of this kind whose token differs: the old active catalog and also
            // any other unfinished sync of the same kind.
            db.delete("library_item", "kind = ? AND sync_token != ?", arrayOf(kind.name, syncToken))
        }
    }

    /**
     * Deletes only rows that carry this token. Passing the token that finishSync already made
     * active would empty the visible catalog while the summary still points to it.
     */
    fun abandonSync(kind: CatalogKind, syncToken: String) {
        writableDatabase.delete(
            "library_item",
            "kind = ? AND sync_token = ?",
            arrayOf(kind.name, syncToken),
        )
    }

    /**
     * Pages through the active sync by position. conditions and args are built by the same three
     * checks in the same order, so each placeholder lines up with its value; a change to one list
     * needs the same change in the other.
     */
    fun page(
        kind: CatalogKind,
        category: CuratedCategory,
        quality: StreamQuality?,
        offset: Int,
        limit: Int,
        includeAdult: Boolean = false,
    ): List<LibraryItem> {
        // No summary yet means no visible catalog, so the method returns an empty page without
        // querying.
        val token = activeToken(kind) ?: return emptyList()
        val conditions = mutableListOf("kind = ? AND sync_token = ?")
        // With the defaults, category ALL and no quality, the clause is "kind = ? AND sync_token =
        // ? AND app_category <> ?" with args [kind, token, "ADULT"]. If category.name is "ADULT"
        // while includeAdult is false, the two category conditions contradict each other and no
        // rows come back.
        if (!includeAdult) conditions += "app_category <> ?"
        if (category != CuratedCategory.ALL) conditions += "app_category = ?"
        // The quality filter applies only to LIVE; for other kinds the quality argument is
        // ignored.
        if (kind == CatalogKind.LIVE && quality != null) conditions += "quality = ?"
        val where = conditions.joinToString(" AND ")

        val args = mutableListOf(kind.name, token)
        if (!includeAdult) args += "ADULT"
        if (category != CuratedCategory.ALL) args += category.name
        if (kind == CatalogKind.LIVE && quality != null) args += quality.name

        // LIMIT and OFFSET are put into the limit string, so limit 40 with offset 80 returns the
        // items at positions 81 to 120 in order.
        readableDatabase.query(
            "library_item",
            ITEM_COLUMNS,
            where,
            args.toTypedArray(),
            null,
            null,
            "position ASC",
            "$limit OFFSET $offset",
        ).use { cursor -> return cursor.readItems() }
    }

    /**
     * Builds its filter the same way as page but with the category and quality conditions only. No
     * adult exclusion is added here.
     */
    fun count(kind: CatalogKind, category: CuratedCategory, quality: StreamQuality?): Int {
        val token = activeToken(kind) ?: return 0
        val conditions = mutableListOf("kind = ? AND sync_token = ?")
        if (category != CuratedCategory.ALL) conditions += "app_category = ?"
        if (kind == CatalogKind.LIVE && quality != null) conditions += "quality = ?"
        val where = conditions.joinToString(" AND ")
        val args = mutableListOf(kind.name, token).apply {
            if (category != CuratedCategory.ALL) add(category.name)
            if (kind == CatalogKind.LIVE && quality != null) add(quality.name)
        }
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM library_item WHERE $where",
            args.toTypedArray(),
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * Lists the distinct stored category names of the active sync. A stored name that no longer
     * matches a CuratedCategory constant makes valueOf throw, and runCatching skips it.
     */
    fun availableCategories(kind: CatalogKind): Set<CuratedCategory> {
        val token = activeToken(kind) ?: return emptySet()
        val categories = mutableSetOf<CuratedCategory>()
        readableDatabase.rawQuery(
            """
            SELECT DISTINCT app_category
            FROM library_item
            WHERE kind = ? AND sync_token = ?
            """.trimIndent(),
            arrayOf(kind.name, token),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                runCatching { CuratedCategory.valueOf(cursor.getString(0)) }
                    .getOrNull()
                    ?.let(categories::add)
            }
        }
        return categories
    }

    /**
     * NULL qualities are excluded in the SQL. Names that are no longer StreamQuality constants are
     * skipped just as in availableCategories.
     */
    fun availableQualities(kind: CatalogKind): Set<StreamQuality> {
        val token = activeToken(kind) ?: return emptySet()
        val qualities = mutableSetOf<StreamQuality>()
        readableDatabase.rawQuery(
            """
            SELECT DISTINCT quality
            FROM library_item
            WHERE kind = ? AND sync_token = ? AND quality IS NOT NULL
            """.trimIndent(),
            arrayOf(kind.name, token),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                runCatching { StreamQuality.valueOf(cursor.getString(0)) }
                    .getOrNull()
                    ?.let(qualities::add)
            }
        }
        return qualities
    }

    /**
     * REPLACE on history_key updates watched_at, so replaying an item moves it to the front. The
     * insert and the trim that follows are separate statements, not one transaction.
     */
    fun record(item: PlaybackItem) {
        val values = ContentValues().apply {
            put("history_key", "${item.type.name}:${item.id}")
            put("item_id", item.id)
            put("title", item.title)
            put("playback_type", item.type.name)
            put("extension", item.extension)
            put("playback_url", item.uri.toString())
            put("watched_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict(
            "playback_history",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        // Keeps only the 60 newest rows across all playback types. The 61st distinct item pushes
        // out the oldest.
        writableDatabase.execSQL(
            """
            DELETE FROM playback_history
            WHERE history_key NOT IN (
                SELECT history_key FROM playback_history
                ORDER BY watched_at DESC LIMIT 60
            )
            """.trimIndent(),
        )
    }

    /**
     * Reads history rows as stored, without checking them against the catalog.
     * PlaybackType.valueOf is not guarded here, so an unknown stored type throws.
     */
    fun recent(type: PlaybackType, limit: Int = 12): List<HistoryEntry> {
        readableDatabase.query(
            "playback_history",
            arrayOf("item_id", "title", "playback_type", "extension", "watched_at", "playback_url"),
            "playback_type = ?",
            arrayOf(type.name),
            null,
            null,
            "watched_at DESC",
            limit.toString(),
        ).use { cursor ->
            return buildList {
                while (cursor.moveToNext()) {
                    add(
                        HistoryEntry(
                            id = cursor.getString(0),
                            title = cursor.getString(1),
                            type = PlaybackType.valueOf(cursor.getString(2)),
                            extension = cursor.stringOrNull(3).orEmpty(),
                            watchedAtMillis = cursor.getLong(4),
                            playbackUrl = cursor.stringOrNull(5),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Returns the recently played items as full catalog rows, newest first.
     */
    fun recentItems(
        type: PlaybackType,
        limit: Int = 12,
        includeAdult: Boolean = false,
    ): List<LibraryItem> {
        // The when expression is exhaustive over PlaybackType, so adding a type requires a
        // matching CatalogKind here.
        val kind = when (type) {
            PlaybackType.LIVE -> CatalogKind.LIVE
            PlaybackType.MOVIE -> CatalogKind.MOVIES
            PlaybackType.EPISODE -> CatalogKind.SERIES
        }
        // The inner join keeps only history whose item is present in the active sync. Items
        // dropped by a later sync fall out, and LIMIT applies after the join, so up to limit
        // matches are still returned.
        val token = activeToken(kind) ?: return emptyList()
        // The SELECT list must keep the same column order as ITEM_COLUMNS, because readItems reads
        // by index. (? = '1' OR ...) disables the adult filter when includeAdult sends "1".
        readableDatabase.rawQuery(
            """
            SELECT li.item_id,li.kind,li.name,li.app_category,
                   li.quality,li.image_url,li.extension,li.playback_url,li.preview_url,
                   li.provider_item_id,li.source_id,li.backdrop_url,li.overview,
                   li.year,li.rating,li.genre,li.current_program,
                   li.current_description,li.current_start,li.current_end,
                   li.next_program
            FROM playback_history ph
            INNER JOIN library_item li
                ON li.kind = ? AND li.sync_token = ? AND li.item_id = ph.item_id
            WHERE ph.playback_type = ?
              AND (? = '1' OR li.app_category <> ?)
            ORDER BY ph.watched_at DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(
                kind.name,
                token,
                type.name,
                if (includeAdult) "1" else "0",
                "ADULT",
                limit.toString(),
            ),
        ).use { cursor -> return cursor.readItems() }
    }

    /**
     * Looks the item up only in the active sync of the given kind. It returns null both when the
     * kind has never synced and when the id is absent.
     */
    fun item(kind: CatalogKind, itemId: String): LibraryItem? {
        val token = activeToken(kind) ?: return null
        readableDatabase.query(
            "library_item",
            ITEM_COLUMNS,
            "kind = ? AND sync_token = ? AND item_id = ?",
            arrayOf(kind.name, token, itemId),
            null,
            null,
            null,
            "1",
        ).use { cursor -> return cursor.readItems().firstOrNull() }
    }

    /**
     * Only MOVIES and SERIES favorites are returned; favorites of other kinds stay stored but
     * never appear here. The join to library_summary supplies each kind's own token within a
     * single query.
     */
    fun favorites(limit: Int = 18, includeAdult: Boolean = false): List<LibraryItem> {
        // Favorites are resolved only against the current sync of each kind.
        readableDatabase.rawQuery(
            """
            SELECT li.item_id,li.kind,li.name,li.app_category,
                   li.quality,li.image_url,li.extension,li.playback_url,li.preview_url,
                   li.provider_item_id,li.source_id,li.backdrop_url,li.overview,
                   li.year,li.rating,li.genre,li.current_program,
                   li.current_description,li.current_start,li.current_end,
                   li.next_program
            FROM favorite_item fav
            INNER JOIN library_summary ls ON ls.kind = fav.kind
            INNER JOIN library_item li
                ON li.kind = fav.kind AND li.sync_token = ls.sync_token AND li.item_id = fav.item_id
            WHERE fav.kind IN (?, ?)
              AND (? = '1' OR li.app_category <> ?)
            ORDER BY fav.updated_at DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(
                "MOVIES",
                "SERIES",
                if (includeAdult) "1" else "0",
                "ADULT",
                limit.toString(),
            ),
        ).use { cursor -> return cursor.readItems() }
    }

    /**
     * Matches on item_id alone, whatever the kind.
     */
    fun isFavorite(itemId: String): Boolean =
        readableDatabase.query(
            "favorite_item",
            arrayOf("item_id"),
            "item_id = ?",
            arrayOf(itemId),
            null,
            null,
            null,
            "1",
        ).use { cursor -> cursor.moveToFirst() }

    /**
     * Enabling an existing favorite again refreshes updated_at, moving it to the front of
     * favorites(). Disabling deletes by id, whatever kind the row was stored under.
     */
    fun setFavorite(item: LibraryItem, enabled: Boolean) {
        if (enabled) {
            writableDatabase.insertWithOnConflict(
                "favorite_item",
                null,
                ContentValues().apply {
                    put("item_id", item.id)
                    put("kind", item.kind.name)
                    put("updated_at", System.currentTimeMillis())
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        } else {
            writableDatabase.delete("favorite_item", "item_id = ?", arrayOf(item.id))
        }
    }

    /**
     * Leaves a marker only when resuming is useful. Positions in the first 10 seconds or the last
     * minute delete any existing marker instead.
     */
    fun savePosition(item: PlaybackItem, positionMs: Long, durationMs: Long) {
        // Live streams and items without a known duration get no resume marker.
        if (item.isLive || durationMs <= 0L) return
        // With a 600000 ms item, a position below 10000 or at or above 540000 clears the marker,
        // and 300000 is saved.
        if (positionMs >= durationMs - 60_000L || positionMs < 10_000L) {
            writableDatabase.delete(
                "playback_position",
                "position_key = ?",
                arrayOf("${item.type.name}:${item.id}"),
            )
            return
        }
        writableDatabase.insertWithOnConflict(
            "playback_position",
            null,
            ContentValues().apply {
                put("position_key", "${item.type.name}:${item.id}")
                put("position_ms", positionMs)
                put("duration_ms", durationMs)
                put("updated_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Returns 0 when no marker exists, whether none was saved or savePosition deleted it, so
     * playback then starts from the beginning.
     */
    fun position(item: PlaybackItem): Long =
        readableDatabase.query(
            "playback_position",
            arrayOf("position_ms"),
            "position_key = ?",
            arrayOf("${item.type.name}:${item.id}"),
            null,
            null,
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }

    /**
     * Searches names across all kinds, using only each kind's active sync. Queries shorter than
     * two characters after trimming return nothing without touching the database.
     */
    fun search(
        query: String,
        limit: Int,
        includeAdult: Boolean = false,
    ): List<LibraryItem> {
        val trimmed = query.trim()
        if (trimmed.length < 2) return emptyList()

        // The text passes through escapeLike before the wildcards are added, and both LIKE clauses
        // declare backslash as the escape character. SQLite LIKE ignores ASCII case by default.
        // For "star", "Star Trek" sorts before "Lone Star"; ties are then ordered by kind and by
        // name without regard to case.
        readableDatabase.rawQuery(
            """
            SELECT li.item_id, li.kind, li.name, li.app_category,
                   li.quality, li.image_url, li.extension, li.playback_url, li.preview_url,
                   li.provider_item_id,li.source_id,li.backdrop_url,li.overview,
                   li.year,li.rating,li.genre,li.current_program,
                   li.current_description,li.current_start,li.current_end,
                   li.next_program
            FROM library_item li
            INNER JOIN library_summary ls
                ON ls.kind = li.kind AND ls.sync_token = li.sync_token
            WHERE li.name LIKE ? ESCAPE '\'
              AND (? = '1' OR li.app_category <> ?)
            ORDER BY
                CASE WHEN li.name LIKE ? ESCAPE '\' THEN 0 ELSE 1 END,
                li.kind,
                li.name COLLATE NOCASE
            LIMIT ?
            """.trimIndent(),
            arrayOf(
                "%${trimmed.escapeLike()}%",
                if (includeAdult) "1" else "0",
                "ADULT",
                "${trimmed.escapeLike()}%",
                limit.toString(),
            ),
        ).use { cursor -> return cursor.readItems() }
    }

    /**
     * Clears catalog rows, summaries, history and positions in one transaction. favorite_item is
     * kept, but its rows resolve to nothing in favorites() until a later sync brings the items
     * back.
     */
    fun clearLibrary() {
        transaction(writableDatabase) { db ->
            db.delete("library_item", null, null)
            db.delete("library_summary", null, null)
            db.delete("playback_history", null, null)
            db.delete("playback_position", null, null)
        }
    }

    /**
     * Reads the token that finishSync stored for this kind. It is null before the first finished
     * sync, which makes every catalog read return empty.
     */
    private fun activeToken(kind: CatalogKind): String? =
        readableDatabase.query(
            "library_summary",
            arrayOf("sync_token"),
            "kind = ?",
            arrayOf(kind.name),
            null,
            null,
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /**
     * Reads columns by index, in the order of ITEM_COLUMNS and of the explicit SELECT lists.
     * valueOf is not guarded here, so an unknown stored kind, category or quality throws and fails
     * the whole read.
     */
    private fun Cursor.readItems(): List<LibraryItem> = buildList {
        while (moveToNext()) {
            add(
                LibraryItem(
                    id = getString(0),
                    kind = CatalogKind.valueOf(getString(1)),
                    name = getString(2),
                    category = CuratedCategory.valueOf(getString(3)),
                    quality = stringOrNull(4)?.let(StreamQuality::valueOf),
                    imageUrl = stringOrNull(5).orEmpty(),
                    extension = stringOrNull(6).orEmpty(),
                    playbackUrl = stringOrNull(7),
                    previewUrl = stringOrNull(8),
                    providerItemId = stringOrNull(9),
                    sourceId = if (isNull(10)) null else getInt(10),
                    backdropUrl = stringOrNull(11),
                    overview = stringOrNull(12),
                    year = stringOrNull(13),
                    rating = stringOrNull(14),
                    genre = stringOrNull(15),
                    currentProgram = stringOrNull(16),
                    currentDescription = stringOrNull(17),
                    currentStart = if (isNull(18)) null else getLong(18),
                    currentEnd = if (isNull(19)) null else getLong(19),
                    nextProgram = stringOrNull(20),
                ),
            )
        }
    }

    /**
     * The transaction is marked successful only if block returns normally. On an exception,
     * endTransaction rolls everything back and the exception still reaches the caller.
     */
    private fun transaction(db: SQLiteDatabase, block: (SQLiteDatabase) -> Unit) {
        db.beginTransaction()
        try {
            block(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private companion object {
        /**
         * SQLiteOpenHelper compares this value with the stored schema version to decide on
         * onUpgrade. Raising it needs a matching step there.
         */
        const val DATABASE_VERSION = 9

        const val DATABASE_NAME = "velvilia_library.db"

        /**
         * The order here defines the indexes used by readItems, from item_id at 0 to next_program
         * at 20.
         */
        val ITEM_COLUMNS = arrayOf(
            "item_id", "kind", "name", "app_category", "quality",
            "image_url", "extension", "playback_url", "preview_url",
            "provider_item_id", "source_id", "backdrop_url", "overview",
            "year", "rating", "genre", "current_program",
            "current_description", "current_start", "current_end", "next_program",
        )
    }
}
