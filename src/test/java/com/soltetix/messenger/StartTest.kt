/*
 * Launches SplashActivity with the system message store registered and checks that the first
 * screen is the contact list. A contact row and the contacts-permission text must be visible, and
 * the list fragment must hold twenty contacts in order. `texts` gathers the non-empty text of
 * every shown TextView in the window. The window is also drawn into a bitmap and written to
 * target/splash.png for inspection.
 */
package com.soltetix.messenger

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: SplashActivity on a fresh install shows the contacts tab (README's start command). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * Recurses through nested layouts. A TextView is dropped when it or any ancestor is hidden,
     * because isShown checks the whole parent chain.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() && view.isShown }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun startShowsContactsTab() {
        TestHost.registerSystemStore()
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestHost.idle()
        val screen = activity.window.decorView
        val texts = texts(screen)
        println("Screen texts:\n" + texts.joinToString("\n"))
        // The decor view must already be laid out, since its width and height size the bitmap.
        // setup() and the idle() above provide that layout.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/splash.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(texts.contains("John Doe0"))
        assertTrue(texts.contains(activity.getString(com.soltetix.messaging.R.string.contacts_permission)))
        val tab = activity.supportFragmentManager.findFragmentById(android.R.id.content) as com.soltetix.messenger.main.ContactListFragment
        // Positions where getCursorAt gives null are skipped. Column 1 of each remaining cursor
        // must then read exactly "John Doe0" to "John Doe19", in order.
        assertEquals((0 until 20).map { "John Doe$it" }, (0 until tab.adAdapter.itemCount).mapNotNull { tab.adAdapter.getCursorAt(it)?.getString(1) })
    }
}
