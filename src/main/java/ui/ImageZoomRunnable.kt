/*
 * Sets the zoom of the activity's image_detail view back to 1 each time it runs.
 */
package ui

import android.app.Activity
import com.ortiz.touch.TouchImageView
import com.soltetix.messaging.R

/** Resets the photo's zoom once its image is set. */
class ImageZoomRunnable(val activity: Activity) : Runnable {
    override fun run() {
        activity.findViewById<TouchImageView>(R.id.image_detail).setZoom(1f)
    }
}
