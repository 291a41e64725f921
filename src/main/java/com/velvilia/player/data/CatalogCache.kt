/*
 * Caches one catalog snapshot per CatalogKind in a local SQLite database. Each kind has a summary
 * row with its item total and save time, plus ordered category and preview rows. save replaces
 * everything for one kind inside a transaction. load rebuilds the snapshot in stored order, or
 * returns null when the kind has no summary row. clear empties all three tables. Rows are keyed by
 * the enum constant name, so renaming a constant leaves its old rows unreachable.
 */
package com.velvilia.player.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.database.getStringOrNull

class CatalogCache(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE catalog_summary (
                kind TEXT PRIMARY KEY NOT NULL,
                total_items INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE catalog_category (
                kind TEXT NOT NULL,
                category_id TEXT NOT NULL,
                name TEXT NOT NULL,
                position INTEGER NOT NULL,
                PRIMARY KEY(kind, category_id)
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE catalog_preview (
                kind TEXT NOT NULL,
                item_id TEXT NOT NULL,
                name TEXT NOT NULL,
                category_id TEXT,
                image_url TEXT,
                extension TEXT,
                position INTEGER NOT NULL,
                PRIMARY KEY(kind, item_id)
            )
            """.trimIndent(),
        )
        // These indexes on (kind, position) match how load filters by kind and sorts by position.
        db.execSQL("CREATE INDEX category_kind_position ON catalog_category(kind, position)")
        db.execSQL("CREATE INDEX preview_kind_position ON catalog_preview(kind, position)")
    }

    /**
     * A version change throws away all cached data and recreates the schema; nothing is migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS catalog_preview")
        db.execSQL("DROP TABLE IF EXISTS catalog_category")
        db.execSQL("DROP TABLE IF EXISTS catalog_summary")
        onCreate(db)
    }

    /**
     * Positions come from list indices, so a preview list [a, b, c] is stored as 0, 1, 2 and load
     * returns it as a, b, c. updatedAt defaults to the current wall-clock millis.
     */
    fun save(snapshot: CatalogSnapshot, updatedAt: Long = System.currentTimeMillis()) {
        val kind = snapshot.kind.name
        writableDatabase.runInTransaction {
            // Deleting this kind's old rows first removes items that are missing from the new
            // snapshot. It also stops re-saved ids from clashing with the (kind, id) primary keys.
            delete("catalog_category", "kind = ?", arrayOf(kind))
            delete("catalog_preview", "kind = ?", arrayOf(kind))
            // kind is the summary table's primary key, so CONFLICT_REPLACE overwrites the previous
            // summary for this kind instead of failing.
            insertWithOnConflict(
                "catalog_summary",
                null,
                ContentValues().apply {
                    put("kind", kind)
                    put("total_items", snapshot.totalItems)
                    put("updated_at", updatedAt)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            // If a snapshot lists the same id twice, the second insert hits the primary key.
            // SQLiteDatabase.insert then returns -1 rather than throwing, so only the first row is
            // kept.
            snapshot.categories.forEachIndexed { position, category ->
                insert(
                    "catalog_category",
                    null,
                    ContentValues().apply {
                        put("kind", kind)
                        put("category_id", category.id)
                        put("name", category.name)
                        put("position", position)
                    },
                )
            }
            snapshot.preview.forEachIndexed { position, item ->
                insert(
                    "catalog_preview",
                    null,
                    ContentValues().apply {
                        put("kind", kind)
                        put("item_id", item.id)
                        put("name", item.name)
                        put("category_id", item.categoryId)
                        put("image_url", item.imageUrl)
                        put("extension", item.extension)
                        put("position", position)
                    },
                )
            }
        }
    }

    /**
     * Returns null only when no summary row exists for the kind. The category and preview lists
     * may come back empty. The three queries are separate reads and do not share one transaction.
     */
    fun load(kind: CatalogKind): CachedCatalog? {
        val key = kind.name
        val summary = readableDatabase.query(
            "catalog_summary",
            arrayOf("total_items", "updated_at"),
            "kind = ?",
            arrayOf(key),
            null,
            null,
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // first is total_items and second is updated_at, following the projection order above.
            cursor.getInt(0) to cursor.getLong(1)
        }
        val categories = readableDatabase.query(
            "catalog_category",
            arrayOf("category_id", "name"),
            "kind = ?",
            arrayOf(key),
            null,
            null,
            "position ASC",
        ).use { cursor ->
            buildList {
                // A new cursor sits before its first row, so moveToNext both advances and ends the
                // loop on an empty result.
                while (cursor.moveToNext()) {
                    add(
                        CatalogCategory(
                            id = cursor.getString(0),
                            name = cursor.getString(1),
                        ),
                    )
                }
            }
        }
        val preview = readableDatabase.query(
            "catalog_preview",
            arrayOf("item_id", "name", "category_id", "image_url", "extension"),
            "kind = ?",
            arrayOf(key),
            null,
            null,
            "position ASC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        CatalogPreview(
                            id = cursor.getString(0),
                            name = cursor.getString(1),
                            categoryId = cursor.getStringOrNull(2),
                            imageUrl = cursor.getStringOrNull(3).orEmpty(),
                            extension = cursor.getStringOrNull(4).orEmpty(),
                        ),
                    )
                }
            }
        }
        return CachedCatalog(
            snapshot = CatalogSnapshot(
                kind = kind,
                categories = categories,
                totalItems = summary.first,
                preview = preview,
            ),
            updatedAtMillis = summary.second,
        )
    }

    /**
     * Wipes every kind in one transaction, so a failure partway leaves all three tables as they
     * were.
     */
    fun clear() {
        writableDatabase.runInTransaction {
            delete("catalog_preview", null, null)
            delete("catalog_category", null, null)
            delete("catalog_summary", null, null)
        }
    }

    /**
     * The block's work commits only if it finishes without throwing. An exception skips
     * setTransactionSuccessful, so endTransaction rolls it back and the exception reaches the
     * caller.
     */
    private inline fun SQLiteDatabase.runInTransaction(block: SQLiteDatabase.() -> Unit) {
        beginTransaction()
        try {
            block()
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    private companion object {
        const val DATABASE_NAME = "velvilia_catalog.db"
        /**
         * Raising this value runs onUpgrade on existing installs, which drops all cached catalogs.
         */
        const val DATABASE_VERSION = 2
    }
}
