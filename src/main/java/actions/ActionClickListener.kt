/*
 * Disables the tapped view so it takes no further clicks, then sends the terms through the app's
 * Telegram client with a FinishAction for this activity as the callback.
 */
package actions

import android.view.View
import com.soltetix.messenger.App
import com.soltetix.messenger.telegram.FinishAction
import com.soltetix.messenger.telegram.RegisterActivity

/** The registration screen's next button: registers with the accepted terms, then closes. */
class ActionClickListener(val activity: RegisterActivity, val terms: String?) : View.OnClickListener {
    override fun onClick(view: View) {
        view.isEnabled = false
        App.get(activity).telegram().sendRequest(terms, FinishAction(activity))
    }
}
