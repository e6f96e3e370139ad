/*
 * Looks up the contact row's views once and fills them from the current cursor row in bind.
 */
package ui

import android.database.Cursor
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messaging.R

/** A contact row (listitem_contact): name, number and photo. */
class ContactViewHolder(view: View, val selectable: Boolean) : RecyclerView.ViewHolder(view) {
    val name: TextView = view.findViewById(R.id.textView_name)
    val number: TextView = view.findViewById(R.id.textView_number)
    val photo: ImageView = view.findViewById(R.id.imageView_photo)
    /**
     * Nullable because the layout may have no call icon.
     */
    val callIcon: View? = view.findViewById(R.id.imageView_call)
    val clickTarget: View = view.findViewById(R.id.layout_click)

    /** The row's contact id; -1 for a typed number. */
    var contactId = 0L

    fun bind(cursor: Cursor?, selected: Boolean, showPhoto: Boolean) {
        // A null cursor returns early and leaves whatever this holder showed before.
        if (cursor == null) return
        // _id, display_name and photo_uri are required, and getColumnIndexOrThrow throws when one
        // is missing; data1 may be absent.
        contactId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
        name.text = cursor.getString(cursor.getColumnIndexOrThrow("display_name"))
        val numberIndex = cursor.getColumnIndex("data1")
        number.text = if (numberIndex >= 0) cursor.getString(numberIndex) else ""
        // The number line collapses when empty, as for rows from contactsLoader, which has no
        // data1.
        number.visibility = if (number.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        val photoUri = cursor.getString(cursor.getColumnIndexOrThrow("photo_uri"))
        // Contacts without a photo get the ic_contact drawable.
        if (photoUri != null) photo.setImageURI(Uri.parse(photoUri)) else photo.setImageResource(R.drawable.ic_contact)
        itemView.isSelected = selected
    }
}
