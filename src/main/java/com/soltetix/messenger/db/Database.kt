/*
 * Creates and opens the SQLite file behind the provider: a messages table and a parts table whose
 * rows point at a message through message_id. The provider runs queries and row changes on
 * messages itself; this class adds the part reads and writes and the date bump for a sent message.
 */
package com.soltetix.messenger.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import model.MessageRow

/** The app's own message store behind db/Provider. */
class Database(private val context: Context) : SQLiteOpenHelper(context, "messages.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Defaults are status -1, sub_id -1, read 1 and transport_type 0; system_id links a row to
        // its message in the system store, which importMessage uses to import each message only
        // once.
        db.execSQL(
            "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER NOT NULL DEFAULT 0, " +
                "address TEXT, body TEXT, date INTEGER NOT NULL DEFAULT 0, type INTEGER NOT NULL DEFAULT 0, " +
                "status INTEGER NOT NULL DEFAULT -1, transport_type INTEGER NOT NULL DEFAULT 0, " +
                "sub_id INTEGER NOT NULL DEFAULT -1, read INTEGER NOT NULL DEFAULT 1, m_id TEXT, " +
                "system_id INTEGER, recipients TEXT)"
        )
        db.execSQL("CREATE TABLE parts (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id INTEGER NOT NULL, content_type TEXT, data BLOB)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Moves a sent message to the current time so its conversation sorts as the latest. */
    fun updateDate(threadId: Long, messageId: Long) {
        val values = ContentValues(1)
        values.put("date", System.currentTimeMillis())
        // Both the id and the thread must match, so a wrong thread changes nothing; the
        // notification goes out either way.
        writableDatabase.update("messages", values, "_id=? AND thread_id=?", arrayOf(messageId.toString(), threadId.toString()))
        context.contentResolver.notifyChange(Provider.CONVERSATIONS_URI, null)
    }

    fun loadParts(messageId: Long): List<MessageRow.Part> {
        val parts = ArrayList<MessageRow.Part>()
        // Sorted by _id, so parts come back in the order insertParts wrote them.
        readableDatabase.query("parts", arrayOf("content_type", "data"), "message_id=?", arrayOf(messageId.toString()), null, null, "_id")
            .use { while (it.moveToNext()) parts.add(MessageRow.Part(it.getString(0), it.getBlob(1))) }
        return parts
    }

    /**
     * Each part is a separate insert with no transaction; an empty list writes nothing.
     */
    fun insertParts(messageId: Long, parts: List<MessageRow.Part>) {
        for (part in parts) {
            val values = ContentValues(3)
            values.put("message_id", messageId)
            values.put("content_type", part.contentType)
            values.put("data", part.data)
            writableDatabase.insert("parts", null, values)
        }
    }
}
