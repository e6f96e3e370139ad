/*
 * Holds a reminder's id, background resource, title and text so it can be posted as a Runnable;
 * run passes all five to LocalNotificationHelper.showNotification.
 */
package common

import android.content.Context
import com.soltetix.messenger.LocalNotificationReceiver

/** Shows a reminder from the main thread (handed over while the app was visible). */
class ReminderNotifyRunnable(
    val id: Int, val backgroundResource: Int, val context: Context, val title: String, val text: String
) : Runnable {
    override fun run() {
        LocalNotificationReceiver.LocalNotificationHelper.showNotification(id, backgroundResource, context, title, text)
    }
}
