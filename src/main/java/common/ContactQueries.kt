/*
 * Builds contact queries and reshapes their results into the fixed four-column layout the contact
 * list binds.
 */
package common

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.provider.ContactsContract
import androidx.loader.content.CursorLoader

object ContactQueries {
    /** The columns of a contact row: id, name, number (data1) and photo. */
    val COLUMNS = arrayOf("_id", "display_name", "data1", "photo_uri")

    /**
     * Contacts matching the selection, by name. [mask] is the caller's default-argument mask: bit 8
     * keeps the default sort order.
     */
    @JvmStatic
    fun contactsLoader(context: Context, selection: String, selectionArgs: Array<String>?, mask: Int) =
        CursorLoader(
            context, ContactsContract.Contacts.CONTENT_URI,
            arrayOf("_id", "display_name", "photo_uri"), selection, selectionArgs, "display_name COLLATE NOCASE"
        )

    /** The contact rows in [COLUMNS], after the typed-number row when one is given. */
    @JvmStatic
    fun filterCursor(data: Cursor, extraRow: Array<*>?): Cursor {
        val result = MatrixCursor(COLUMNS)
        // Any extra row is added first, so it sits at position 0 ahead of the contacts.
        extraRow?.let { result.addRow(it) }
        // Rewinds to before the first row so every row is copied, even when the cursor was read
        // earlier.
        data.moveToPosition(-1)
        while (data.moveToNext()) {
            // Columns the source lacks become null: contactsLoader's projection has no data1, so
            // its rows get a null number.
            result.addRow(COLUMNS.map { column -> data.getColumnIndex(column).let { if (it < 0) null else data.getString(it) } })
        }
        return result
    }
}
