// Stand-in for the system SMS/MMS store (content://mms, content://sms, content://mms-sms), which
// belongs to the host and which Robolectric has none of. It keeps the URIs this app uses in an
// in-memory SQLite database, adding columns as writers name them; part data lives in files.
// The app's manifest does not declare it: tests and the start example register it.
package systemstore

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class SystemMessageStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    /** Where a URI points: a table, the selection it implies, and values an insert there gets. */
    private class Target(val table: String, val where: String? = null, val args: Array<String> = emptyArray(), val fixed: ContentValues = ContentValues())

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, msg_box INTEGER, date INTEGER, " +
            "read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, st INTEGER, m_id TEXT, sub_id INTEGER DEFAULT -1)")
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)")
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, text TEXT, _data TEXT)")
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, date INTEGER, " +
            "body TEXT, type INTEGER, status INTEGER DEFAULT -1, read INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)")
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipients TEXT)")
        return true
    }

    private fun target(uri: Uri): Target? {
        val segments = uri.pathSegments
        val first = segments.getOrNull(0)
        return when (uri.authority) {
            "sms" -> if (first == null) Target("sms") else Target("sms", "_id=?", arrayOf(first))
            "mms-sms" -> if (first == "conversations" && segments.size == 2) Target(CONVERSATIONS, "thread_id=?", arrayOf(segments[1])) else null
            "mms" -> when {
                first == null -> Target("pdu")
                first in BOXES -> Target("pdu", fixed = ContentValues().apply { put("msg_box", BOXES.indexOf(first) + 1) })
                first == "part" -> if (segments.size == 2) Target("part", "_id=?", arrayOf(segments[1])) else Target("part")
                first.toLongOrNull() == null -> null
                segments.size == 1 -> Target("pdu", "_id=?", arrayOf(first))
                segments[1] == "addr" -> Target("addr", "msg_id=?", arrayOf(first), ContentValues().apply { put("msg_id", first.toLong()) })
                segments[1] == "part" -> Target("part", "mid=?", arrayOf(first), ContentValues().apply { put("mid", first.toLong()) })
                else -> null
            }
            else -> null
        }
    }

    private fun where(target: Target, selection: String?, args: Array<String>?): Pair<String?, Array<String>> {
        val where = listOfNotNull(target.where, selection?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }
        return where to target.args + (args ?: emptyArray())
    }

    /** Adds the columns a writer names that the table does not have yet. */
    private fun addColumns(table: String, values: ContentValues) {
        val columns = db.rawQuery("PRAGMA table_info($table)", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(1) else null }.toSet()
        }
        for (key in values.keySet() - columns) db.execSQL("ALTER TABLE $table ADD COLUMN \"$key\"")
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        if (uri.authority == "mms-sms" && uri.lastPathSegment == "threadID") {
            return MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(threadId(uri.getQueryParameters("recipient")))) }
        }
        val target = target(uri) ?: return null
        val (where, args) = where(target, selection, selectionArgs)
        val known = projection?.filter { column -> columnsOf(target.table).contains(column) }?.toTypedArray()
        return db.query(target.table, known, where, args, null, null, sortOrder)
    }

    private fun columnsOf(table: String): Set<String> =
        db.rawQuery("SELECT * FROM $table LIMIT 0", null).use { it.columnNames.toSet() }

    @Synchronized
    private fun threadId(recipients: List<String>): Long {
        val key = recipients.sorted().joinToString(" ")
        db.rawQuery("SELECT _id FROM threads WHERE recipients=?", arrayOf(key)).use { if (it.moveToFirst()) return it.getLong(0) }
        return db.insert("threads", null, ContentValues().apply { put("recipients", key) })
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val target = target(uri) ?: return null
        val row = ContentValues(values ?: ContentValues())
        row.putAll(target.fixed)
        addColumns(target.table, row)
        // An sms row gets no thread_id unless the writer supplies one, where the system store
        // derives it from the address.
        val id = db.insert(target.table, null, row)
        if (id < 0) return null
        return when (target.table) {
            "sms" -> Uri.parse("content://sms/$id")
            "part" -> Uri.parse("content://mms/part/$id")
            "addr" -> Uri.parse("content://mms/${row.getAsLong("msg_id")}/addr/$id")
            else -> Uri.parse("content://mms/$id")
        }
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val target = target(uri) ?: return 0
        if (values == null || values.size() == 0) return 0
        addColumns(target.table, values)
        val (where, args) = where(target, selection, selectionArgs)
        return db.update(target.table, values, where, args)
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val target = target(uri) ?: return 0
        val (where, args) = where(target, selection, selectionArgs)
        // Deleting a pdu row leaves its addr and part rows and part files behind, where the system
        // store removes them with the message.
        return db.delete(target.table, where, args)
    }

    /**
     * Null for every URI, where the system store returns an SMS or MMS MIME type.
     */
    override fun getType(uri: Uri): String? = null

    /** A part's data, in a file named by the part's id. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(context!!.cacheDir, "mms_parts/" + uri.lastPathSegment)
        file.parentFile!!.mkdirs()
        synchronized(this) {
            db.update("part", ContentValues().apply { put("_data", file.path) }, "_id=?", arrayOf(uri.lastPathSegment!!))
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        val BOXES = listOf("inbox", "sent", "drafts", "outbox")

        const val CONVERSATIONS = "(SELECT 'mms' AS transport_type, _id, NULL AS address, msg_box, thread_id, " +
            "date * 1000 AS normalized_date FROM pdu UNION ALL SELECT 'sms', _id, address, NULL, thread_id, date FROM sms)"
    }
}
