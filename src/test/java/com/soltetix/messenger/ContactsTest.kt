/*
 * Robolectric tests of ContactListFragment against an in-memory contacts provider. Each test adds
 * contacts, shows the fragment in a bare host activity through show, and wraps every action that
 * reloads the list in loaded, which waits for resultCountListener to fire again. Checks read row
 * names from the ad adapter's cursor, the visible empty text, started intents and the latest
 * dialog.
 */
package com.soltetix.messenger

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messaging.R
import com.soltetix.messenger.TestHost.app
import com.soltetix.messenger.TestHost.idle
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.main.ContactListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    /** The host's contacts provider, filled by the tests. */
    class Contacts : ContentProvider() {
        lateinit var db: SQLiteDatabase
        override fun onCreate(): Boolean {
            // An in-memory SQLite database, so each provider instance starts empty.
            db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT, has_phone_number INTEGER)")
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, display_name TEXT, photo_uri TEXT)")
            return true
        }
        fun add(name: String, vararg numbers: String) {
            // has_phone_number is 1 only when numbers are given; each number becomes a data row
            // carrying the contact's name.
            val id = db.insert("contacts", null, ContentValues().apply { put("display_name", name); put("has_phone_number", if (numbers.isEmpty()) 0 else 1) })
            for (n in numbers) db.insert("data", null, ContentValues().apply { put("contact_id", id); put("data1", n); put("display_name", name) })
        }
        /**
         * The first path segment names the table, so a URI under .../data reads the numbers;
         * group-by and having are not passed.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            db.query(u.pathSegments[0], p, s, a, null, null, o)
        override fun getType(u: Uri) = null
        /**
         * Writes through the resolver are ignored; tests fill the tables with add.
         */
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Registered under the contacts authority, so ContactsContract URIs resolve to this provider.
     */
    private val contacts = Robolectric.buildContentProvider(Contacts::class.java).create("com.android.contacts").get()
    private lateinit var host: FragmentActivity
    private var loads = 0

    private fun show(mode: Int = 0, access: Boolean = true): ContactListFragment {
        if (access) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ContactListFragment().apply { arguments = Bundle().apply { putInt("ARG_MODE", mode) } }
        fragment.resultCountListener = { _, _ -> loads++ }
        // Adding the fragment starts the first load, so show returns only after it has finished.
        loaded { host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow() }
        return fragment
    }

    /** Runs [action] and waits for the contact list to load (loader 1). */
    private fun loaded(action: () -> Unit) {
        // The count is read before the action, so a load finishing during it still counts.
        val before = loads
        action()
        TestHost.await { loads > before }
    }

    /**
     * Column 1 of ContactQueries.COLUMNS is display_name; ad positions have no cursor and give
     * null.
     */
    private fun names(f: ContactListFragment) = (0 until f.adAdapter.itemCount).map { f.adAdapter.getCursorAt(it)?.getString(1) }

    private fun emptyText(f: ContactListFragment) =
        f.requireView().findViewById<View>(R.id.view_emptyList).takeIf { it.isShown }?.findViewById<TextView>(R.id.textView_text)?.text?.toString()

    @Test
    fun listsContactsWithPhoneNumbersSortedWithAds() {
        contacts.add("bob", "+1 555 0101")
        contacts.add("Alice", "+1 555 0100")
        contacts.add("Carl", "+1 555 0102")
        contacts.add("Nonumber")
        val f = show()
        // Nonumber, having no number, is expected nowhere; the rest come ordered ignoring case,
        // with an ad at position 2.
        assertEquals(listOf("Alice", "bob", null, "Carl"), names(f))
        // Section letters are uppercase initials, so "bob" files under B.
        assertEquals(listOf("A", "B", "C"), f.adapter.sections.toList())
        assertNull(f.requireView().findViewById<View>(R.id.layout_contactsPlaceholder))
        // With privacy on, the reloaded list is expected without the null ad entry.
        app.preferences.prefs.edit().putBoolean("privacy", true).apply()
        loaded { f.loadContacts() }
        assertEquals(listOf("Alice", "bob", "Carl"), names(f))
    }

    @Test
    fun searchFiltersByName() {
        contacts.add("Alice", "+1 555 0100")
        contacts.add("Malina", "+1 555 0103")
        contacts.add("Bob", "+1 555 0101")
        val f = show()
        // The query matches inside names regardless of case: "LI" finds Alice and Malina but not
        // Bob.
        loaded { f.adapter.query = "LI" }
        assertEquals(listOf("Alice", "Malina"), names(f))
        loaded { f.adapter.query = "zz" }
        assertEquals(app.getString(R.string.main_noSearchResults), emptyText(f))
        // A voice result under request code 1 becomes the query, so "bob" finds Bob.
        loaded { f.onActivityResult(1, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("bob"))) }
        assertEquals(listOf("Bob"), names(f))
    }

    @Test
    fun typedNumberGetsItsOwnRowInPickMode() {
        val f = show(mode = 1)
        // Mode 1 with no contacts shows its own empty text.
        assertEquals(app.getString(R.string.main_contacts_emptyText2), emptyText(f))
        loaded { f.applySearch("+15550199") }
        // The typed number appears as the only row, the number filling the name column.
        assertEquals(listOf("+15550199"), names(f))
        val list = f.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Clicking it opens an smsto: URI with the number unchanged.
        assertEquals("smsto:+15550199", shadowOf(host).nextStartedActivity.dataString)
    }

    private fun click(f: ContactListFragment, name: String) {
        val list = f.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Adding 1 skips the search row at list position 0, above the ad adapter's rows; a missing
        // name gives -1 + 1, the search row.
        val position = names(f).indexOf(name) + 1
        list.scrollToPosition(position)
        // Measuring and laying out the list creates the holder at that position so it can be
        // clicked.
        list.measure(0, 0); list.layout(0, 0, 500, 5000)
        // The next started activity is peeked first, so the wait ends on a new one or on a dialog.
        val started = shadowOf(host).peekNextStartedActivity()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        TestHost.await { shadowOf(host).peekNextStartedActivity() != started || ShadowDialog.getLatestDialog() != null }
    }

    @Test
    fun contactOpensChatOrAsksForNumber() {
        contacts.add("One", "+1 555 0100")
        contacts.add("Two", "+1 555 0101", "+1 555 0102")
        val f = show()
        click(f, "One")
        val chat = shadowOf(host).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // One number opens ChatActivity directly with spaces stripped: "+1 555 0100" becomes
        // "+15550100".
        assertEquals("smsto:+15550100", chat.dataString)
        click(f, "Two")
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Two numbers raise a chooser; item 1 is the second number, "+1 555 0102".
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals("smsto:+15550102", shadowOf(host).nextStartedActivity.dataString)
    }

    @Test
    fun newContactAndEmptyList() {
        val f = show()
        assertEquals(app.getString(R.string.main_contacts_emptyText), emptyText(f))
        f.requireView().findViewById<View>(R.id.button_new).performClick()
        assertEquals(Intent.ACTION_INSERT, shadowOf(host).nextStartedActivity.action)
        // A null cursor from onLoadFinished must keep the same empty text.
        f.onLoadFinished(Loader<android.database.Cursor>(app).apply { }, null)
        assertEquals(app.getString(R.string.main_contacts_emptyText), emptyText(f))
    }

    @Test
    fun allowingContactsOnTheStartScreenShowsThem() {
        contacts.add("Alice", "+1 555 0100")
        TestHost.registerSystemStore()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val f = splash.supportFragmentManager.findFragmentById(android.R.id.content) as ContactListFragment
        f.resultCountListener = { _, _ -> loads++ }
        // The start screen hosts the contact list with its placeholder; the allow button asks for
        // READ_CONTACTS alone.
        splash.findViewById<View>(R.id.button_allow).performClick()
        val asked = shadowOf(splash).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Granting and reporting the result reloads the list with Alice and takes the placeholder
        // away.
        loaded { splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        assertEquals(listOf("Alice"), names(f))
        assertNull(splash.findViewById<View>(R.id.layout_contactsPlaceholder))
    }
}
