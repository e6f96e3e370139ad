// Stand-in for the ad network: banners and list ads are a plain placeholder view, nothing is loaded.
package ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object AdPlaceholder {
    @JvmStatic
    fun create(context: Context): View = TextView(context).apply {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.DKGRAY)
        setBackgroundColor(Color.LTGRAY)
        minHeight = (50 * context.resources.displayMetrics.density).toInt()
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    @JvmStatic
    fun loadBanner(container: ViewGroup) {
        container.removeAllViews()
        container.addView(create(container.context))
    }
}
