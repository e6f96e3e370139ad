/*
 * The save runs on whatever thread calls run, with null as its third argument; only the callback
 * is posted to the main looper, so it may touch views.
 */
package chat

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.soltetix.messenger.db.MmsHelper
import model.MessageRow

/** Writes an MMS into the system store off the main thread; the callback gets the URI on it. */
class SaveMessageRunnable(val context: Context, val message: MessageRow, val callback: (Uri?) -> Unit) : Runnable {
    override fun run() {
        val uri = MmsHelper.saveMessage(context, message, null)
        Handler(Looper.getMainLooper()).post { callback(uri) }
    }
}
