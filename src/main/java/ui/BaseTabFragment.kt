/*
 * Declares what every main-screen tab supplies: title and icon resources, its App.MessageEvent, a
 * search reset and a contact reload.
 */
package ui

import androidx.fragment.app.Fragment
import com.soltetix.messenger.App

/** A tab of the main screen. */
abstract class BaseTabFragment : Fragment() {
    abstract val titleRes: Int
    abstract val iconRes: Int
    abstract val tab: App.MessageEvent

    /** Clears the tab's search; true when there was one. */
    abstract fun clearSearchQuery(): Boolean

    abstract fun loadContacts()
}
