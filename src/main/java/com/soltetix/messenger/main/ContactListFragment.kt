/*
 * Shows the device's contacts that have a phone number in a list, filtered by a typed or spoken
 * search, and opens a chat with a chosen contact. onViewCreated builds a ContactCursorAdapter and
 * wraps it in a SectionedContactAdapter. onActivityCreated restores the query and calls
 * loadContacts, which either restarts loader 1 or, without contacts access, fills the list with
 * sample rows behind a placeholder. onLoadFinished filters loader 1 results, sets ad spacing,
 * swaps the cursor in and picks an empty state; loader 2 results gather one contact's numbers and
 * open a chat or a number picker. mode and searchQuery are shared by binding, loading and ad
 * placement.
 */
package com.soltetix.messenger.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SectionIndexer
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.soltetix.messaging.R
import com.soltetix.messenger.App
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.utils.EmptyListView
import fastscroll.app.fastscrollalphabetindex.AlphabetIndexFastScrollRecyclerView
import ui.BaseTabFragment
import ui.ContactItemClickListener
import ui.ContactNumberDialog
import ui.ContactNumberPickerListener
import ui.ContactViewHolder
import ui.NewContactClickListener
import common.BaseAdapter
import common.ContactQueries
import common.ContactsPlaceholder
import common.SearchAdapter
import common.SectionCursorAdapter
import java.util.ArrayList
import phone.PhoneNumberHelper
import java.util.Locale

class ContactListFragment : BaseTabFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    companion object {
        const val DEFAULT_MODE = 0
    }

    override val titleRes: Int
        get() = R.string.main_contacts

    override val iconRes: Int
        get() = R.drawable.ic_contact

    override val tab: App.MessageEvent
        get() = App.MessageEvent.TabContacts

    /**
     * Called after every loader 1 result with the filtered row count and the current query, which
     * is null when no search is active.
     */
    var resultCountListener: ((Int, String?) -> Unit)? = null
    /**
     * Both adapters are set in onViewCreated; clearSearchQuery, onActivityCreated and
     * onActivityResult read them and would throw UninitializedPropertyAccessException if they ran
     * earlier.
     */
    lateinit var adAdapter: ContactCursorAdapter
    lateinit var adapter: SectionedContactAdapter<*>
    /**
     * null means no filter, because applySearch maps an empty term to null.
     */
    var searchQuery: String? = null
    /**
     * DEFAULT_MODE shows the sectioned search adapter, the index bar and the new-contact button.
     * Mode 1 binds adAdapter directly, turns ads off, shows call icons while searching and can add
     * a phone-number row.
     */
    var mode: Int = DEFAULT_MODE

    /**
     * The two ints go to SectionCursorAdapter; this fragment passes 2 and 7 when ads are allowed
     * and -1 for both when they are not.
     */
    inner class ContactCursorAdapter(context: Context, adPosition: Int, adInterval: Int) : SectionCursorAdapter<RecyclerView.ViewHolder>(
        context,
        adPosition,
        adInterval
    ) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View types below 10 are handled by the base adapter
            if (viewType < 10) {
                return super.onCreateViewHolder(parent, viewType)
            }

            // Any view type of 10 or more is inflated as a contact row; getSections likewise
            // treats type 10 as a contact row.
            val view = LayoutInflater.from(this@ContactListFragment.context).inflate(R.layout.listitem_contact, parent, false)
            val holder = ContactViewHolder(view, false)
            // Hidden when the holder is created; bindViewHolder sets it again on every bind
            // because holders are recycled.
            holder.callIcon?.visibility = View.GONE
            holder.clickTarget.setOnClickListener(ContactItemClickListener(this@ContactListFragment, holder))
            return holder
        }

        override fun bindViewHolder(holder: RecyclerView.ViewHolder, cursor: Cursor?) {
            val vh = holder as ContactViewHolder
            vh.callIcon?.visibility = if (mode == 1 && searchQuery != null) View.VISIBLE else View.GONE
            vh.bind(cursor, false, false)
        }
    }

    fun openChat(number: String) {
        // Does nothing when the fragment is detached. The extras of the host activity's intent, or
        // of an empty Intent when there is no activity, are copied onto the smsto: intent.
        context?.let { it.startActivity(Intent(it, ChatActivity::class.java).setData(Uri.parse("smsto:$number")).putExtras(activity?.intent ?: Intent())) }
    }

    fun applySearch(searchTerm: String) {
        val activity = activity ?: return
        // An empty term becomes null so every query check treats it as "no search".
        searchQuery = if (searchTerm.isEmpty()) null else searchTerm
        if (!TextUtils.isEmpty(searchTerm)) App.logEvent(activity, App.MessageEvent.SearchContacts)

        // restartLoader drops the previous query's loader, so only results for the latest term
        // arrive. Without contacts access nothing reloads and the sample list stays.
        if (App.get(activity).hasContactsAccess()) LoaderManager.getInstance(this).restartLoader(1, Bundle().apply { putString("LOADER_CONTACTS_SEARCH_QUERY", if (TextUtils.isEmpty(searchTerm)) null else searchTerm) }, this)
    }

    override fun clearSearchQuery(): Boolean {
        // Returns true only when a non-empty query was cleared, so the caller knows the action was
        // consumed.
        if (adapter.query.isNotEmpty()) {
            adapter.query = ""
            return true
        }
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // getInt returns 0 for a missing key, which equals DEFAULT_MODE.
        mode = arguments?.getInt("ARG_MODE") ?: DEFAULT_MODE
        view.findViewById<AlphabetIndexFastScrollRecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // This layout manager refuses to scroll toward a child whose hit rect intersects the
        // list's at all. A row only partly visible at the edge can therefore take focus without
        // the list jumping.
        view.findViewById<AlphabetIndexFastScrollRecyclerView>(R.id.recyclerView).layoutManager = object : LinearLayoutManager(context) {
            val parentRect = Rect()
            val childRect = Rect()
            override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean): Boolean {
                parent.getHitRect(parentRect)
                child.getHitRect(childRect)
                if (Rect.intersects(parentRect, childRect)) {
                    return false // The child is already within the list bounds, so don't scroll to it
                }
                return super.requestChildRectangleOnScreen(parent, child, rect, immediate)
            }

            override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
                parent.getHitRect(parentRect)
                child.getHitRect(childRect)
                if (Rect.intersects(parentRect, childRect)) {
                    return false // The child is already within the list bounds, so don't scroll to it
                }

                return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
            }
        }

        // Ads go at position 2 with interval 7 only in default mode with privacy off;
        // onLoadFinished recomputes both values for each result.
        adAdapter = ContactCursorAdapter(view.context, if (mode != 1 && !App.get(view.context).preferences.isPrivacyEnabled()) 2 else -1, if (mode != 1 && !App.get(view.context).preferences.isPrivacyEnabled()) 7 else -1)
        // Query text typed into the adapter's search field is routed to applySearch.
        adapter = SectionedContactAdapter(adAdapter) { applySearch(it) }
        adapter.query = searchQuery ?: ""
        // Request code 1 is matched in onActivityResult. When no speech recognizer is installed,
        // the exception is swallowed and the tap does nothing.
        adapter.setSpeechLauncher {
            try {
                startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), 1)
            } catch (ex: ActivityNotFoundException) {
                // Ignore
            }
        }

        // Only default mode gets the search wrapper and its section index.
        view.findViewById<AlphabetIndexFastScrollRecyclerView>(R.id.recyclerView).adapter = if (mode == DEFAULT_MODE) adapter else adAdapter
        view.findViewById<AlphabetIndexFastScrollRecyclerView>(R.id.recyclerView).setIndexBarVisibility(mode == DEFAULT_MODE)
        view.findViewById<AlphabetIndexFastScrollRecyclerView>(R.id.recyclerView).setIndexBarTransparentValue(0f)
        view.findViewById<AlphabetIndexFastScrollRecyclerView>(R.id.recyclerView).setIndexBarTextColor(R.color.textLight)
        if (mode == DEFAULT_MODE) {
            view.findViewById<FloatingActionButton>(R.id.button_new).visibility = View.VISIBLE
            view.findViewById<FloatingActionButton>(R.id.button_new).setOnClickListener(NewContactClickListener(this@ContactListFragment))
        } else view.findViewById<FloatingActionButton>(R.id.button_new).visibility = View.GONE
    }

    /**
     * Runs after onViewCreated, so adapter exists. A saved query replaces the one the adapter was
     * built with before the first load.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mode = arguments?.getInt("ARG_MODE") ?: DEFAULT_MODE
        searchQuery = savedInstanceState?.getString("searchQuery")
        adapter.query = searchQuery ?: ""
        loadContacts()
    }

    override fun loadContacts() {
        val context = context ?: return
        if (App.get(context).hasContactsAccess()) {
            LoaderManager.getInstance(this).restartLoader(1, null, this)
            // The placeholder lives in the grandparent of the list, the same group the sample
            // branch attaches it to.
            ContactsPlaceholder.remove(requireView().findViewById<View>(R.id.recyclerView).parent.parent as ViewGroup)
        } else {
            // Without contacts access, sample entries are shown behind the placeholder
            val cursor = MatrixCursor(arrayOf("_id", "display_name", "data1", "photo_uri"), 20)
            // 20 rows with id 0 and a numbered name and number, for example "John Doe3" and
            // "+1-234-5678903".
            for (i in 0 until 20) {
                cursor.addRow(arrayOf<Any?>(0L, "John Doe$i", "+1-234-567890$i", null))
            }
            adAdapter.swapCursor(cursor)
            requireView().findViewById<AlphabetIndexFastScrollRecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
            (requireView().findViewById<View>(R.id.recyclerView).parent.parent as ViewGroup).let { ContactsPlaceholder(it, requireView().findViewById<AlphabetIndexFastScrollRecyclerView>(R.id.recyclerView).parent as View) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contactlist, container, false)
    }

    /**
     * Loader 1 reads contacts with a phone number. A query adds a case-insensitive substring match
     * on display_name: "ann" is bound as "%ann%" through the ? placeholder and matches "Joanna".
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return when (id) {
            1 -> {
                val searchQuery = args?.getString("LOADER_CONTACTS_SEARCH_QUERY")
                val selection = StringBuilder("has_phone_number=1")
                if (searchQuery != null) selection.append(" AND lower(display_name) LIKE lower(?)")
                ContactQueries.contactsLoader(
                    requireContext(),
                    selection.toString(),
                    if (searchQuery != null) arrayOf("%$searchQuery%") else null,
                    8
                )
            }

            else -> CursorLoader(
                requireContext(),
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI),
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + args!!.getLong("LOADER_CONTACT_PHONENUMBERS_CONTACT_ID"),
                null,
                null
            )
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // A null cursor is logged and ignored, so the list keeps its previous contents.
        if (data == null) {
            App.logError("ContactListFragment.onLoadFinished", Exception("Loader " + loader.id + " returned no data"))
            return
        }
        when (loader.id) {
            1 -> {
                // In mode 1, a query that matches Patterns.PHONE becomes an extra row for
                // filterCursor: id -1, the query as both name and number, and no photo.
                val result = if (mode == 1 && searchQuery != null && Patterns.PHONE.matcher(searchQuery).matches()) arrayOf(-1, searchQuery, searchQuery, null) else null
                val filteredContacts = ContactQueries.filterCursor(data, result)
                // Ads are turned off in mode 1, during any search, or when privacy is enabled.
                adAdapter.setAdPosition(if (mode == 1 || searchQuery != null || App.get(requireContext()).preferences.isPrivacyEnabled()) -1 else 2)
                adAdapter.setAdInterval(if (mode == 1 || searchQuery != null || App.get(requireContext()).preferences.isPrivacyEnabled()) -1 else 7)
                adAdapter.swapCursor(filteredContacts)
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()

                // With results the empty view is hidden. With no results and no query,
                // mode-specific empty art and text are shown. With no results during a search, the
                // no-results view is shown.
                if (filteredContacts.count > 0) requireView().findViewById<EmptyListView>(R.id.view_emptyList).hide() else if (searchQuery.isNullOrEmpty()) EmptyListView.show(requireView().findViewById(R.id.view_emptyList), if (mode == DEFAULT_MODE) R.drawable.no_contacts else R.drawable.no_contacts2, if (mode == DEFAULT_MODE) R.string.main_contacts_emptyTitle else R.string.main_contacts_emptyTitle2, if (mode == DEFAULT_MODE) R.string.main_contacts_emptyText else R.string.main_contacts_emptyText2) else EmptyListView.show(requireView().findViewById(R.id.view_emptyList), R.drawable.no_search, 0, R.string.main_noSearchResults)
                this.resultCountListener?.invoke(filteredContacts.count, searchQuery)
            }

            2 -> {
                // A set, so numbers that normalize to the same string are counted once.
                val numbers = mutableSetOf<String>()
                var name = ""
                var photoUri: String? = null
                while (data.moveToNext()) {
                    // Name and photo are taken from the first row only; every row contributes a
                    // number.
                    if (data.position == 0) {
                        name = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                        photoUri = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI))
                    }
                    numbers.add(PhoneNumberHelper.normalize(requireContext(), data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))))
                }

                // No numbers does nothing, one number opens the chat directly, and several open a
                // picker.
                when (numbers.size) {
                    0 -> {}
                    1 -> openChat(numbers.first())
                    else -> {
                        ContactNumberDialog(
                            requireContext(),
                            numbers.toTypedArray(),
                            name,
                            photoUri,
                            ContactNumberPickerListener(this)
                        ).show()
                    }
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Only loader 1's cursor is held by adAdapter, so only it is released here.
        if (loader.id == 1) {
            adAdapter.swapCursor(null)
            view?.findViewById<RecyclerView?>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The first recognizer result becomes the adapter query, or an empty string if the list is
        // missing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) adapter.query = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.get(0) ?: ""
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onActivityCreated.
        outState.putString("searchQuery", searchQuery)
    }

    /**
     * Adds a SectionIndexer over the wrapped adapter so the fast-scroll index bar can jump between
     * first letters.
     */
    class SectionedContactAdapter<VH : RecyclerView.ViewHolder>(wrapped: BaseAdapter<VH>, onSearch: ((String) -> Unit)?) : SearchAdapter<VH>(wrapped, onSearch), SectionIndexer {
        val adAdapter: BaseAdapter<VH> = wrapped
        val sectionPositions = ArrayList<Int>()

        /**
         * Valid only after getSections has run, since that call refills sectionPositions.
         */
        override fun getPositionForSection(i: Int) = sectionPositions[i]
        /**
         * Every position reports section 0.
         */
        override fun getSectionForPosition(i: Int) = 0
        /**
         * Walks contact rows in order and records the first position of each new uppercased first
         * letter. For names anna, Bob, alex this gives sections A and B at the positions of anna
         * and Bob. alex adds nothing, and an empty name yields an empty-string section. Positions
         * are the wrapped adapter's, so ad rows shift them.
         */
        override fun getSections(): Array<String> {
            val sections = ArrayList<String>()
            sectionPositions.clear()
            for (i in 0 until adAdapter.itemCount) {
                if (adAdapter.getItemViewType(i) == 10) {
                    val cursor = adAdapter.getCursorAt(i)
                    cursor?.let {
                        val name = it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) ?: ""
                        val firstChar = if (name.isNotEmpty()) name[0].toString().uppercase(Locale.ROOT) else ""
                        if (!sections.contains(firstChar)) {
                            sections.add(firstChar)
                            sectionPositions.add(i)
                        }
                    }
                }
            }
            return sections.toTypedArray()
        }
    }
}
