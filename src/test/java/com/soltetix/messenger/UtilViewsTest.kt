/*
 * Tests the app's small custom views and layout managers. Each view is built directly, with an
 * empty attribute set or null, and driven through its public methods or through synthetic touch
 * and key events. Results are checked through visibility, text, started activities, translation
 * and click counts. setQualifiers changes the configuration only for views built afterwards, which
 * is why the landscape view and layout managers are created after each switch.
 */
package com.soltetix.messenger

import android.content.ClipDescription
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messaging.R
import com.soltetix.messenger.TestHost.app
import com.soltetix.messenger.emoji.EmojiTextView
import com.soltetix.messenger.utils.EmptyListView
import com.soltetix.messenger.utils.ImeEditText
import com.soltetix.messenger.utils.LeftSwipeRecyclerView
import com.soltetix.messenger.utils.NoInternetView
import com.soltetix.messenger.utils.OrientationGridLayoutManager
import com.soltetix.messenger.utils.QuickReplyView
import model.Item
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtilViewsTest {
    /**
     * Builds a new, empty AttributeSet on every access.
     */
    private val attrs get() = Robolectric.buildAttributeSet().build()

    @Test
    fun emptyListViewShowsImageTitleAndText() {
        val view = EmptyListView(app, attrs)
        // A title id of 0 hides the title. The view and its image stay visible, and the progress
        // bar is gone.
        EmptyListView.show(view, R.drawable.no_search, 0, R.string.main_noSearchResults)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE),
            listOf(view, view.findViewById(R.id.imageView), view.findViewById(R.id.textView_title), view.findViewById<View>(R.id.progressBar)).map { it.visibility })
        assertEquals(app.getString(R.string.main_noSearchResults), view.findViewById<TextView>(R.id.textView_text).text)
        // In landscape the image is hidden even though a drawable is given.
        RuntimeEnvironment.setQualifiers("+land")
        val landscape = EmptyListView(RuntimeEnvironment.getApplication(), attrs)
        EmptyListView.show(landscape, R.drawable.no_contacts, R.string.main_contacts_emptyTitle, R.string.main_contacts_emptyText)
        assertEquals(View.GONE, landscape.findViewById<View>(R.id.imageView).visibility)
        assertEquals(app.getString(R.string.main_contacts_emptyTitle), landscape.findViewById<TextView>(R.id.textView_title).text)
        landscape.hide()
        assertEquals(View.GONE, landscape.visibility)
        // The span count follows orientation: with arguments 1 and 2, it is 2 in landscape and 1
        // in portrait.
        assertEquals(2, OrientationGridLayoutManager(RuntimeEnvironment.getApplication(), 1, 2).spanCount)
        RuntimeEnvironment.setQualifiers("port")
        assertEquals(1, OrientationGridLayoutManager(RuntimeEnvironment.getApplication(), 1, 2).spanCount)
    }

    @Test
    fun quickRepliesFillSlotsAndHandOnTaps() {
        // The two stored replies fill the first two of five slots, and the remaining three get
        // fixed default texts.
        app.preferences.prefs.edit().putString("quickReplies", """["ok","\ud83d\udc4d"]""").apply()
        val view = QuickReplyView(app, null)
        repeat(5) { view.addView(EmojiTextView(app, null)) }
        // Hiding and then showing the view is what fills its child TextViews from the preferences.
        view.visibility = View.GONE
        view.visibility = View.VISIBLE
        assertEquals(listOf("ok", "\ud83d\udc4d", "\ud83d\ude0d", "\ud83d\ude02", "\ud83d\udca9"),
            (0 until 5).map { (view.getChildAt(it) as TextView).text.toString() })
        var tapped: String? = null
        // Tapping a child passes that child's text to clickListener.
        view.clickListener = { tapped = it }
        view.getChildAt(3).performClick()
        assertEquals("\ud83d\ude02", tapped)
    }

    @Test
    fun imeEditTextOffersImagesAndHandsOnKeys() {
        val edit = ImeEditText(app, null)
        val info = EditorInfo()
        val connection = edit.onCreateInputConnection(info)!!
        assertEquals(listOf("image/*"), EditorInfoCompat.getContentMimeTypes(info).toList())
        val content = InputContentInfoCompat(Uri.parse("content://k/1"), ClipDescription("gif", arrayOf("image/gif")), null)
        assertEquals(false, InputConnectionCompat.commitContent(connection, info, content, 0, null))
        var received: Uri? = null
        edit.richContentListener = { received = it.contentUri }
        assertTrue(InputConnectionCompat.commitContent(connection, info, content, 0, null))
        assertEquals(Uri.parse("content://k/1"), received)
        // onKeyPreIme returns whatever imeListener returns for the key.
        edit.imeListener = { code, _ -> code == KeyEvent.KEYCODE_BACK }
        assertTrue(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
    }

    @Test
    fun noInternetViewOpensTheMatchingSettings() {
        var away = 0
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).get()
        val offline = NoInternetView(activity, attrs).apply { onClickedAway = { away++ } }
        // Reports, in that order, whether the airplane-mode, Wi-Fi and mobile-data buttons are
        // visible.
        val visible = { v: NoInternetView -> listOf(R.id.button_airplaneMode, R.id.button_wifi, R.id.button_mobile).map { v.findViewById<View>(it).visibility == View.VISIBLE } }
        // With airplane mode off, only the Wi-Fi and mobile buttons show. Each opens its own
        // settings screen through the activity and also calls onClickedAway.
        assertEquals(listOf(false, true, true), visible(offline))
        for ((button, action) in listOf(R.id.button_wifi to Settings.ACTION_WIFI_SETTINGS, R.id.button_mobile to Settings.ACTION_DATA_ROAMING_SETTINGS)) {
            offline.findViewById<View>(button).performClick()
            assertEquals(action, shadowOf(activity).nextStartedActivity.action)
        }
        // With airplane mode on, only its own button shows.
        Settings.System.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        val airplane = NoInternetView(activity, attrs).apply { onClickedAway = { away++ } }
        assertEquals(listOf(true, false, false), visible(airplane))
        airplane.findViewById<View>(R.id.button_airplaneMode).performClick()
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Three taps in total, and each one called onClickedAway once.
        assertEquals(3, away)
    }

    /**
     * Holder that applies the swipe offset as horizontal translation, so the test can read it back
     * from translationX.
     */
    class Row(view: View) : LeftSwipeRecyclerView.SwipeViewHolder(view) {
        override fun applyOffset(offset: Float) {
            itemView.translationX = offset
        }
    }

    @Test
    fun swipeShiftsRowsAndTapClicks() {
        val list = LeftSwipeRecyclerView(app, null)
        list.layoutManager = LinearLayoutManager(app)
        val adapter = object : LeftSwipeRecyclerView.SwipeAdapter(app) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                Row(View(app).apply { layoutParams = RecyclerView.LayoutParams(500, 50) })
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        repeat(3) { adapter.items.add(Item()) }
        list.adapter = adapter
        // An exact 500×500 measure and layout gives three 50 px rows at the top, so y = 20 lands
        // in the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 500, 500)
        var clicks = 0
        list.setOnClickListener { clicks++ }
        fun touch(action: Int, x: Float, y: Float = 20f) = list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // Dragging from x 300 to 220 gives an offset of 220 − 300 = −80, applied to every visible
        // row, not only the one touched.
        touch(MotionEvent.ACTION_DOWN, 300f)
        touch(MotionEvent.ACTION_MOVE, 220f)
        assertEquals(-80f, adapter.offset)
        assertEquals(listOf(-80f, -80f, -80f), (0 until 3).map { list.getChildAt(it).translationX })
        // Releasing resets the offset to 0, and because the finger moved, it does not count as a
        // click.
        touch(MotionEvent.ACTION_UP, 220f)
        assertEquals(0f, adapter.offset)
        assertEquals(0f, list.getChildAt(1).translationX)
        assertEquals(0, clicks)
        // A down and an up with no movement counts as one click on the list.
        touch(MotionEvent.ACTION_DOWN, 300f)
        touch(MotionEvent.ACTION_UP, 300f)
        assertEquals(1, clicks)
        touch(MotionEvent.ACTION_DOWN, 300f)
        // A move of 2 px sideways and 180 px down is not taken as a swipe, so the offset stays 0.
        // The release after it is not a click either.
        touch(MotionEvent.ACTION_MOVE, 298f, 200f)
        assertEquals(0f, adapter.offset)
        assertEquals(0f, list.getChildAt(0).translationX)
        touch(MotionEvent.ACTION_UP, 298f, 200f)
        assertEquals(1, clicks)
    }
}
