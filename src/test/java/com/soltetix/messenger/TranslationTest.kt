/*
 * Drives SettingsTranslationActivity through the translate switch and through its list of
 * languages. Each row's icon shows whether an ML Kit translation model is present, and tapping the
 * icon downloads or deletes that model. `screen` builds the activity and idles the main looper so
 * that model queries have finished before any view is read. `icon` forces a layout so the
 * RecyclerView binds the row at a position before its delete icon is fetched.
 */
package com.soltetix.messenger

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.soltetix.messaging.R
import com.soltetix.messenger.TestHost.app
import com.soltetix.messenger.TestHost.idle
import com.soltetix.messenger.translate.SettingsTranslationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TranslationTest {
    private fun screen(): SettingsTranslationActivity {
        val screen = Robolectric.buildActivity(SettingsTranslationActivity::class.java).setup().get()
        idle()
        return screen
    }

    private fun icon(screen: SettingsTranslationActivity, position: Int): ImageView {
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Without a measure and layout, findViewHolderForAdapterPosition returns null for rows
        // that were never bound. A height of 10 000 px leaves room to bind the positions used
        // here.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 10000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.imageView_delete)
    }

    @Test
    fun translateSwitchShowsAndSavesTheSetting() {
        val switch = screen().findViewById<SwitchCompat>(R.id.switch_translate)
        // The setting starts on. One tap stores false under "translate", and a freshly built
        // screen reads that value back.
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(app.preferences.prefs.getBoolean("translate", true))
        assertFalse(screen().findViewById<SwitchCompat>(R.id.switch_translate).isChecked)
    }

    @Test
    fun languagesShowTheirModelState() {
        // German is downloaded before the screen opens. Of the 59 languages, position 9 then shows
        // the trash icon, while position 8 still shows the download icon.
        RemoteModelManager.getInstance().download(TranslateRemoteModel.Builder("de").build(), DownloadConditions.Builder().build())
        val screen = screen()
        assertEquals(59, screen.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        val german = icon(screen, 9)
        assertEquals("German", (german.parent as android.view.View).findViewById<TextView>(R.id.textView_title).text)
        assertEquals(R.drawable.ic_trash_gray, shadowOf(german.drawable).createdFromResId)
        assertEquals(R.drawable.ic_download, shadowOf(icon(screen, 8).drawable).createdFromResId)
    }

    @Test
    fun tapDownloadsOrDeletesModel() {
        val screen = screen()
        // Position 29 is the language "ja". Each tap flips it between downloaded and not, and the
        // icon follows once the looper has idled.
        icon(screen, 29).performClick()
        idle()
        assertTrue("ja" in screen.downloadedLanguages)
        assertEquals(R.drawable.ic_trash_gray, shadowOf(icon(screen, 29).drawable).createdFromResId)
        icon(screen, 29).performClick()
        idle()
        assertFalse("ja" in screen.downloadedLanguages)
        assertEquals(R.drawable.ic_download, shadowOf(icon(screen, 29).drawable).createdFromResId)
    }
}
