/*
 * Opens the system airplane-mode settings from the no-internet view, then runs that view's
 * onClickedAway callback when one is set.
 */
package connectivity

import android.content.Intent
import android.provider.Settings
import android.view.View
import com.soltetix.messenger.utils.NoInternetView

/** Opens the airplane-mode settings. */
class AirplaneModeClickListener(val view: NoInternetView) : View.OnClickListener {
    override fun onClick(clicked: View) {
        view.context.startActivity(Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS))
        view.onClickedAway?.invoke()
    }
}
