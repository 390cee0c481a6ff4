// Stand-in: the MediaStore provider (authority "media") for the Robolectric host, which has none.
// It serves the Downloads collection (content://media/<volume>/downloads and .../downloads/<id>) that
// FileSaverRepository writes and looks up: insert makes a row and its file under external storage at
// RELATIVE_PATH/DISPLAY_NAME (a taken name gets " (n)" like MediaStore), openFile opens that file, and
// query, update and delete run the caller's own selection on an in-memory SQLite table.
// The host registers it: Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY).
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE downloads (${MediaColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${MediaColumns.DISPLAY_NAME} TEXT, ${MediaColumns.MIME_TYPE} TEXT, ${MediaColumns.RELATIVE_PATH} TEXT, " +
                "${MediaColumns.IS_PENDING} INTEGER DEFAULT 0, ${MediaColumns.SIZE} INTEGER DEFAULT 0, " +
                "${MediaColumns.DATE_MODIFIED} INTEGER, ${MediaColumns.DATA} TEXT)"
        )
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values ?: ContentValues())
        val relativePath = row.getAsString(MediaColumns.RELATIVE_PATH) ?: "${Environment.DIRECTORY_DOWNLOADS}/"
        val name = row.getAsString(MediaColumns.DISPLAY_NAME) ?: "download"
        val dir = File(Environment.getExternalStorageDirectory(), relativePath).apply { mkdirs() }
        var file = File(dir, name)
        var n = 1
        while (file.exists()) {
            file = File(dir, "${name.substringBeforeLast('.')} (${n++})" + name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" })
        }
        file.createNewFile()
        row.put(MediaColumns.DISPLAY_NAME, file.name)
        row.put(MediaColumns.RELATIVE_PATH, relativePath)
        row.put(MediaColumns.DATA, file.absolutePath)
        // DATE_MODIFIED is stamped only at insert, and SIZE stays at its default 0 unless the
        // caller supplies it. MediaStore instead refreshes both from the file when it scans it,
        // such as after IS_PENDING returns to 0.
        row.put(MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        val id = db.insert(TABLE, null, row)
        return if (id < 0) null else ContentUris.withAppendedId(collection(uri), id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (where, args) = scoped(uri, selection, selectionArgs)
        return db.query(TABLE, projection, where, args, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = scoped(uri, selection, selectionArgs)
        // This rewrites only the row. Unlike MediaStore, which moves the file when DISPLAY_NAME or
        // RELATIVE_PATH change, it leaves DATA and the file where insert put them.
        return db.update(TABLE, values ?: ContentValues(), where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = scoped(uri, selection, selectionArgs)
        db.query(TABLE, arrayOf(MediaColumns.DATA), where, args, null, null, null).use { cursor ->
            while (cursor.moveToNext()) File(cursor.getString(0)).delete()
        }
        return db.delete(TABLE, where, args)
    }

    override fun getType(uri: Uri): String? = column(uri, MediaColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = column(uri, MediaColumns.DATA) ?: throw FileNotFoundException("No item at $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    private fun column(uri: Uri, name: String): String? {
        val (where, args) = scoped(uri, null, null)
        return db.query(TABLE, arrayOf(name), where, args, null, null, null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    // An item URI (.../downloads/<id>) narrows the caller's selection to that row.
    private fun scoped(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to selectionArgs?.map { it }?.toTypedArray()
        val where = if (selection.isNullOrBlank()) "${MediaColumns._ID} = ?" else "($selection) AND ${MediaColumns._ID} = ?"
        return where to ((selectionArgs?.toList() ?: emptyList()) + id.toString()).toTypedArray()
    }

    private fun collection(uri: Uri): Uri =
        if (uri.lastPathSegment?.toLongOrNull() != null) uri.buildUpon().path(uri.path!!.substringBeforeLast('/')).build() else uri

    private companion object {
        const val TABLE = "downloads"
    }
}
