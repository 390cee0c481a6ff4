/*
 * Defines the SQLite schema for a document cache, with one row per document and one row per page
 * of extracted text, both tied together by a shared cache key. The pages table declares a foreign
 * key to documents with cascading delete. onCreate builds both tables and an index. onUpgrade
 * discards every cached row and rebuilds the schema.
 */
package com.belbelio.app.tts.data.repository

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLite database helper for document caching
 */
internal class DocumentCacheDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "document_cache.db"
        /**
         * Raising this number makes onUpgrade run on existing installs, which drops all cached
         * documents and pages.
         */
        const val DATABASE_VERSION = 1

        // Document table
        const val TABLE_DOCUMENTS = "documents"
        const val COLUMN_CACHE_KEY = "cache_key"
        const val COLUMN_FILE_NAME = "file_name"
        const val COLUMN_FILE_TYPE = "file_type"
        const val COLUMN_FILE_PATH = "file_path"
        const val COLUMN_FILE_SIZE = "file_size"
        const val COLUMN_TOTAL_PAGES = "total_pages"
        const val COLUMN_CACHED_DATE = "cached_date"
        const val COLUMN_ERROR_MESSAGE = "error_message"

        // Page table
        const val TABLE_PAGES = "pages"
        const val COLUMN_PAGE_NUMBER = "page_number"
        const val COLUMN_PAGE_TEXT = "page_text"
        const val COLUMN_PAGE_SIZE = "page_size"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The cache key is the primary key, so each key holds at most one document row.
        val createDocumentsTable = """
            CREATE TABLE $TABLE_DOCUMENTS (
                $COLUMN_CACHE_KEY TEXT PRIMARY KEY,
                $COLUMN_FILE_NAME TEXT,
                $COLUMN_FILE_TYPE TEXT,
                $COLUMN_FILE_PATH TEXT,
                $COLUMN_FILE_SIZE INTEGER,
                $COLUMN_TOTAL_PAGES INTEGER,
                $COLUMN_CACHED_DATE INTEGER,
                $COLUMN_ERROR_MESSAGE TEXT
            )
        """.trimIndent()

        // The composite primary key allows only one row per page number within a document, so
        // re-adding a page for the same key conflicts.
        val createPagesTable = """
            CREATE TABLE $TABLE_PAGES (
                $COLUMN_CACHE_KEY TEXT,
                $COLUMN_PAGE_NUMBER INTEGER,
                $COLUMN_PAGE_TEXT TEXT,
                $COLUMN_PAGE_SIZE INTEGER,
                PRIMARY KEY ($COLUMN_CACHE_KEY, $COLUMN_PAGE_NUMBER),
                FOREIGN KEY ($COLUMN_CACHE_KEY) REFERENCES $TABLE_DOCUMENTS($COLUMN_CACHE_KEY) ON DELETE CASCADE
            )
        """.trimIndent()

        db.execSQL(createDocumentsTable)
        db.execSQL(createPagesTable)

        // Create index for faster queries
        db.execSQL("CREATE INDEX idx_pages_cache_key_page ON $TABLE_PAGES ($COLUMN_CACHE_KEY, $COLUMN_PAGE_NUMBER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Pages are dropped first because that table references documents.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_PAGES")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_DOCUMENTS")
        onCreate(db)
    }
}
