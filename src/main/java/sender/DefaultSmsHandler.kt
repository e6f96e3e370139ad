/*
 * Passes the stored row and context straight to MmsHelper.sendMms; nothing else happens here.
 */
package sender

import android.content.Context
import com.soltetix.messenger.db.MmsHelper
import model.MessageRow

/** Resends a stored MMS row. */
object DefaultSmsHandler {
    @JvmStatic
    fun handle(context: Context, message: MessageRow) {
        MmsHelper.sendMms(context, message)
    }
}
