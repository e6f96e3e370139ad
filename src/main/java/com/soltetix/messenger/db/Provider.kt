/*
 * Exposes the messages table through content URIs, turning an id in the path into a column filter
 * ANDed with the caller's selection. Conversation URIs read from a subquery that groups messages
 * by thread. Every successful write notifies the messages, threads and conversations URIs so
 * cursors registered on them reload. importMessage copies one SMS or MMS of the system telephony
 * store into the table through this same provider, with MMS attachments written to the parts
 * table.
 */
package com.soltetix.messenger.db

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.provider.Telephony
import com.soltetix.messenger.App
import model.MessageRow

/**
 * The app's messages: messages (+ /id), thread messages (threads/threadId) and conversations (one
 * row per thread, its latest message; + /threadId).
 */
class Provider : ContentProvider() {

    /**
     * Resolved on each use, so the provider shares the Database instance the rest of the app gets
     * from App.
     */
    private val database get() = App.get(context!!).database

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    /** The selection of a URI, with the caller's selection added. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        // For messages/7 the filter is _id=? with args [7]; a caller selection read=0 becomes
        // _id=? AND (read=0), with the path value always as the first argument.
        val column = when (matcher.match(uri)) {
            MESSAGE_ID -> "_id"
            THREAD_ID, CONVERSATION_ID -> "thread_id"
            MESSAGES, CONVERSATIONS -> return selection to args
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        val where = if (selection.isNullOrEmpty()) "$column=?" else "$column=? AND ($selection)"
        return where to arrayOf(uri.lastPathSegment!!) + (args ?: emptyArray())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val (where, args) = where(uri, selection, selectionArgs)
        val table = when (matcher.match(uri)) {
            // SQLite fills the bare columns of each group from the row holding max(date), so a
            // thread yields its latest message plus an extra max(date) column; for conversations/N
            // the thread_id filter applies to these rows.
            CONVERSATIONS, CONVERSATION_ID -> "(SELECT *, max(date) FROM messages GROUP BY thread_id)"
            else -> "messages"
        }
        val cursor = database.readableDatabase.query(table, projection, where, args, null, null, sortOrder)
        // Ties the cursor to the queried URI, so the notifyChange calls in notifyChanged make it
        // reload.
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Works on a copy, so putting the thread id from threads/N leaves the caller's values
        // unchanged; that path id overrides any thread_id they gave.
        val row = ContentValues(values)
        when (matcher.match(uri)) {
            THREAD_ID -> row.put("thread_id", uri.lastPathSegment!!.toLong())
            MESSAGES -> {}
            else -> throw IllegalArgumentException("Cannot insert into $uri")
        }
        val id = database.writableDatabase.insert("messages", null, row)
        // SQLiteDatabase.insert returns -1 on failure; no notification is sent then.
        if (id < 0) return null
        notifyChanged()
        return ContentUris.withAppendedId(MESSAGES_URI, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        val count = database.writableDatabase.update("messages", values, where, args)
        if (count > 0) notifyChanged()
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        val db = database.writableDatabase
        // Parts go first, while the subquery can still find the messages about to be deleted; with
        // no selection the literal 1 matches every message, and the same args fill the
        // placeholders of both statements.
        db.delete("parts", "message_id IN (SELECT _id FROM messages WHERE ${where ?: "1"})", args)
        val count = db.delete("messages", where, args)
        if (count > 0) notifyChanged()
        return count
    }

    private fun notifyChanged() {
        val resolver = context!!.contentResolver
        // Cursors on messages/N, threads/N or conversations/N are reached too, since a cursor's
        // notification URI also listens to changes on its ancestors.
        resolver.notifyChange(MESSAGES_URI, null)
        resolver.notifyChange(THREADS_URI, null)
        resolver.notifyChange(CONVERSATIONS_URI, null)
    }

    companion object {
        const val AUTHORITY = "com.soltetix.messaging.provider"

        @JvmField
        val MESSAGES_URI: Uri = Uri.parse("content://$AUTHORITY/messages")

        @JvmField
        val THREADS_URI: Uri = Uri.parse("content://$AUTHORITY/threads")

        @JvmField
        val CONVERSATIONS_URI: Uri = Uri.parse("content://$AUTHORITY/conversations")

        /** Query parameter of a delete that removes the message for every participant. */
        const val PARAM_DELETE = "deleteForEveryone"

        private const val MESSAGES = 1
        private const val MESSAGE_ID = 2
        private const val THREAD_ID = 3
        private const val CONVERSATIONS = 4
        private const val CONVERSATION_ID = 5

        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, "messages", MESSAGES)
            addURI(AUTHORITY, "messages/#", MESSAGE_ID)
            addURI(AUTHORITY, "threads/#", THREAD_ID)
            addURI(AUTHORITY, "conversations", CONVERSATIONS)
            addURI(AUTHORITY, "conversations/#", CONVERSATION_ID)
        }

        /**
         * Copies one message of the system store (type 1: MMS, 0: SMS) into the app's messages, once;
         * returns its row, or null when the system has no such message.
         */
        @JvmStatic
        fun importMessage(context: Context, type: Int, systemId: Long): MessageRow? {
            val resolver = context.contentResolver
            // A row with the same transport_type and system_id means the message was imported
            // before, so that row is returned instead of a duplicate.
            val existing = "transport_type=? AND system_id=?"
            resolver.query(MESSAGES_URI, null, existing, arrayOf("$type", "$systemId"), null)?.use {
                if (it.moveToFirst()) return MessageRow(it)
            }
            val values = ContentValues()
            values.put("transport_type", type)
            values.put("system_id", systemId)
            val parts = ArrayList<MessageRow.Part>()
            val systemUri = ContentUris.withAppendedId(if (type == 1) Telephony.Mms.CONTENT_URI else Telephony.Sms.CONTENT_URI, systemId)
            // A null cursor from the system makes the elvis after use return null; a cursor with
            // no rows returns null from inside.
            resolver.query(systemUri, null, null, null, null)?.use {
                if (!it.moveToFirst()) return null
                // getColumnIndexOrThrow makes a missing thread_id or read column throw; sub_id is
                // optional and keeps its default -1 when absent or null.
                values.put("thread_id", it.getLong(it.getColumnIndexOrThrow("thread_id")))
                values.put("read", it.getInt(it.getColumnIndexOrThrow("read")))
                it.getColumnIndex("sub_id").takeIf { i -> i >= 0 && !it.isNull(i) }?.let { i -> values.put("sub_id", it.getInt(i)) }
                if (type == 1) {
                    // MMS dates are in seconds
                    values.put("date", it.getLong(it.getColumnIndexOrThrow("date")) * 1000)
                    values.put("type", it.getInt(it.getColumnIndexOrThrow("msg_box")))
                    values.put("m_id", it.getString(it.getColumnIndexOrThrow("m_id")))
                } else {
                    // SMS columns are copied as strings; the integer columns of the messages table
                    // store numeric text as integers again.
                    for (column in arrayOf("address", "body", "date", "type", "status")) {
                        values.put(column, it.getString(it.getColumnIndexOrThrow(column)))
                    }
                }
            } ?: return null
            if (type == 1) {
                // 137 is the sender of a received MMS, 151 a recipient of any other
                val addressType = if (values.getAsInteger("type") == Telephony.Mms.MESSAGE_BOX_INBOX) "137" else "151"
                resolver.query(Uri.withAppendedPath(systemUri, "addr"), arrayOf("address"), "type=?", arrayOf(addressType), null)?.use {
                    // Only the first matching address is kept, so an MMS to several recipients
                    // stores one of them.
                    if (it.moveToFirst()) values.put("address", it.getString(0))
                }
                resolver.query(Uri.withAppendedPath(systemUri, "part"), null, null, null, null)?.use {
                    while (it.moveToNext()) {
                        val contentType = it.getString(it.getColumnIndexOrThrow("ct"))
                        // The SMIL layout part is skipped; a text part becomes the body, the last
                        // one winning when there are several; any other type is read whole into
                        // memory as an attachment.
                        when (contentType) {
                            "application/smil" -> {}
                            "text/plain" -> values.put("body", it.getString(it.getColumnIndexOrThrow("text")))
                            else -> {
                                val partUri = ContentUris.withAppendedId(Telephony.Mms.Part.CONTENT_URI, it.getLong(it.getColumnIndexOrThrow("_id")))
                                resolver.openInputStream(partUri)?.use { data -> parts.add(MessageRow.Part(contentType, data.readBytes())) }
                            }
                        }
                    }
                }
            }
            // The insert goes through this provider so observers are notified; parts follow under
            // the new row id, and the row is read back so callers get the stored columns.
            val uri = resolver.insert(MESSAGES_URI, values) ?: return null
            App.get(context).database.insertParts(ContentUris.parseId(uri), parts)
            return resolver.query(uri, null, null, null, null)?.use { if (it.moveToFirst()) MessageRow(it) else null }
        }
    }
}
