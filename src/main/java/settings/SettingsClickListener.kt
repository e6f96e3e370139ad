/*
 * Saves the clicked switch's checked state under "translate"; the clicked view must be a
 * CompoundButton, or the cast fails.
 */
package settings

import android.view.View
import android.widget.CompoundButton
import base.BaseActivity

/** Saves a settings switch: "translate". */
class SettingsClickListener(val activity: BaseActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.app().preferences.prefs.edit().putBoolean("translate", (view as CompoundButton).isChecked).apply()
    }
}
