/*
 * Two listeners for the no-internet view: WifiClickListener opens the Wi-Fi settings and
 * MobileClickListener the data roaming settings screen; each then runs the view's onClickedAway
 * callback when one is set.
 */
package network

import android.content.Intent
import android.provider.Settings
import android.view.View
import com.soltetix.messenger.utils.NoInternetView

/** Opens the Wi-Fi settings. */
class WifiClickListener(val view: NoInternetView) : View.OnClickListener {
    override fun onClick(clicked: View) {
        view.context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        view.onClickedAway?.invoke()
    }
}

/** Opens the mobile data settings. */
class MobileClickListener(val view: NoInternetView) : View.OnClickListener {
    override fun onClick(clicked: View) {
        view.context.startActivity(Intent(Settings.ACTION_DATA_ROAMING_SETTINGS))
        view.onClickedAway?.invoke()
    }
}
