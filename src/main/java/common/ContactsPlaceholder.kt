/*
 * Inserts a permission placeholder beside a list, once per parent, whose button asks for
 * READ_CONTACTS; remove takes it out again by its id.
 */
package common

import android.Manifest
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import com.soltetix.messaging.R

/** Covers the contact list with a request for the contacts permission. */
class ContactsPlaceholder(parent: ViewGroup, list: View) {
    init {
        // Looking the placeholder up first keeps a second construction from adding a duplicate.
        if (parent.findViewById<View>(R.id.layout_contactsPlaceholder) == null) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_contacts_placeholder, parent, false)
            view.findViewById<View>(R.id.button_allow).setOnClickListener {
                // The parent's context must be an Activity for this cast; request code 1 comes
                // back in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(parent.context as Activity, arrayOf(Manifest.permission.READ_CONTACTS), 1)
            }
            parent.addView(view, parent.indexOfChild(list) + 1)
        }
    }

    companion object {
        @JvmStatic
        fun remove(parent: ViewGroup) {
            // Does nothing when no placeholder is present.
            parent.findViewById<View>(R.id.layout_contactsPlaceholder)?.let { parent.removeView(it) }
        }
    }
}
