/*
 * Maps one message row between a Cursor and plain fields, then supports a resend: prepareSend
 * fills parts from the app database and can mark the row read through its uri. Every field is
 * mutable and exposed to Java as a plain field.
 */
package model

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.soltetix.messenger.App
import com.soltetix.messenger.db.Provider

/**
 * One row of db/Provider's messages. [type] is the transport (0 SMS, 1 MMS, 4 Telegram, from the
 * transport_type column); [box] is the SMS/MMS box (the type column: 2 sent, 6 queued).
 */
class MessageRow(
    @JvmField var id: Long = 0,
    @JvmField var threadId: Long = 0,
    @JvmField var address: String? = null,
    @JvmField var body: String? = null,
    @JvmField var date: Long = 0,
    @JvmField var type: Int = 0,
    @JvmField var status: Int = -1,
    @JvmField var box: Int = 0,
    @JvmField var read: Boolean = true,
    @JvmField var subscriptionId: Int = -1,
    @JvmField var parts: List<Part>? = null,
    @JvmField var recipients: List<Recipient>? = null
) {
    class Part(val contentType: String, val data: ByteArray)

    class Recipient(@JvmField val address: String)

    /** Reads the columns the cursor has; missing ones keep their defaults. */
    constructor(cursor: Cursor) : this() {
        /**
         * Numeric columns that are missing or SQL NULL keep the constructor defaults; with no
         * status column, status stays -1.
         */
        cursor.long("_id")?.let { id = it }
        cursor.long("thread_id")?.let { threadId = it }
        /**
         * Unlike the numeric fields, a missing text column sets the field to null.
         */
        address = cursor.string("address")
        body = cursor.string("body")
        cursor.long("date")?.let { date = it }
        cursor.long("transport_type")?.let { type = it.toInt() }
        cursor.long("status")?.let { status = it.toInt() }
        cursor.long("type")?.let { box = it.toInt() }
        cursor.long("read")?.let { read = it != 0L }
        cursor.long("sub_id")?.let { subscriptionId = it.toInt() }
        /**
         * Addresses are split on spaces with empty pieces dropped, so "a  b" gives two recipients;
         * a missing column leaves recipients null.
         */
        recipients = cursor.string("recipients")?.split(' ')?.filter { it.isNotEmpty() }?.map { Recipient(it) }
    }

    /**
     * Built from id; the default 0 still yields a URI, ending in /0.
     */
    fun uri(): Uri = ContentUris.withAppendedId(Provider.MESSAGES_URI, id)

    /** Loads the row's parts before a resend, and marks the row read when asked. */
    fun prepareSend(context: Context, markRead: Boolean) {
        parts = App.get(context).database.loadParts(id)
        if (markRead) {
            context.contentResolver.update(uri(), ContentValues().apply { put("read", 1) }, null, null)
        }
    }
}

private fun Cursor.long(column: String): Long? {
    val index = getColumnIndex(column)
    // The isNull check keeps an SQL NULL from reading as 0.
    return if (index < 0 || isNull(index)) null else getLong(index)
}

private fun Cursor.string(column: String): String? {
    val index = getColumnIndex(column)
    return if (index < 0) null else getString(index)
}
