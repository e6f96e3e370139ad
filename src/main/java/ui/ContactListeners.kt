/*
 * Click handlers that route contact-list actions to ContactListFragment: a row click, a number
 * chosen in the picker, and the new-contact button.
 */
package ui

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import androidx.loader.app.LoaderManager
import com.soltetix.messenger.main.ContactListFragment

/** A typed number opens its chat; a contact first loads its numbers (loader 2). */
class ContactItemClickListener(val fragment: ContactListFragment, val holder: ContactViewHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        // -1 marks the typed-number row, whose shown number goes straight to openChat.
        if (holder.contactId == -1L) {
            fragment.openChat(holder.number.text.toString())
        } else {
            val args = Bundle()
            args.putLong("LOADER_CONTACT_PHONENUMBERS_CONTACT_ID", holder.contactId)
            // restartLoader drops any earlier load with id 2, so repeated taps load only the
            // latest contact; the fragment receives the result as the loader's callbacks.
            LoaderManager.getInstance(fragment).restartLoader(2, args, fragment)
        }
    }
}

/** Opens the chat with the number picked in ContactNumberDialog. */
class ContactNumberPickerListener(val fragment: ContactListFragment) : (String) -> Unit {
    /**
     * A function object, so it can be passed directly as ContactNumberDialog's listener.
     */
    override fun invoke(number: String) = fragment.openChat(number)
}

/** Opens the system's screen for a new contact. */
class NewContactClickListener(val fragment: ContactListFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.startActivity(Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI))
    }
}
