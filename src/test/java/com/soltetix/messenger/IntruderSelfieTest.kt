/*
 * Tests the intruder selfie screen, which shows the image from the Intent's data URI in a zoomable
 * view. Native graphics mode makes Robolectric decode real bitmaps, so the test can compare image
 * sizes and detect a file that can't be read.
 */
package com.soltetix.messenger

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import com.ortiz.touch.TouchImageView
import com.soltetix.messaging.R
import com.soltetix.messenger.TestHost.app
import com.soltetix.messenger.lock.IntruderSelfieActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IntruderSelfieTest {
    /**
     * Builds the screen for the given URI and returns its image view. The image appears
     * asynchronously, so it waits for a drawable, but only when a URI was given.
     */
    private fun open(uri: Uri?): TouchImageView {
        val screen = Robolectric.buildActivity(IntruderSelfieActivity::class.java, Intent().setData(uri)).setup().get()
        val image = screen.findViewById<TouchImageView>(R.id.image_detail)
        if (uri != null) TestHost.await { image.drawable != null }
        return image
    }

    @Test
    fun showsThePhoto() {
        val file = File(app.cacheDir, "intruder.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val image = open(Uri.fromFile(file))
        assertTrue(image.drawable is BitmapDrawable)
        // Checks that the 40×30 aspect ratio is kept: 4 × 30 and 3 × 40 both give 120.
        assertEquals(4 * image.drawable.intrinsicHeight, 3 * image.drawable.intrinsicWidth)
        assertEquals(1f, image.currentZoom)
    }

    @Test
    fun unreadablePhotoShowsPlaceholderAndNoPhotoLeavesLayout() {
        val image = open(Uri.parse("file:///missing/intruder.png"))
        // A URI that can't be read yields the ic_image_circle placeholder at zoom 1, while a null
        // URI leaves the view empty.
        assertEquals(R.drawable.ic_image_circle, shadowOf(image.drawable).createdFromResId)
        assertEquals(1f, image.currentZoom)
        assertNull(open(null).drawable)
    }

    @Test
    fun backLeavesThroughExitLock() {
        val screen = Robolectric.buildActivity(IntruderSelfieActivity::class.java).setup().get()
        // Pressing back with no data URI finishes the activity.
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }
}
