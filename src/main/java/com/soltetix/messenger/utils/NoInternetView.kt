/*
 * A dialog-styled vertical panel offering ways back online. When airplane mode is on it shows only
 * the airplane-mode button, and otherwise only the Wi-Fi and mobile buttons. Each button's
 * listener receives this view. onClickedAway only holds a callback and is never invoked here.
 */
package com.soltetix.messenger.utils

import android.content.Context
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.soltetix.messaging.R
import connectivity.AirplaneModeClickListener
import network.MobileClickListener
import network.WifiClickListener

class NoInternetView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

	var onClickedAway: (() -> Unit)? = null
	
	init {
		inflate(context, R.layout.view_nointernet, this)

		setBackgroundResource(R.drawable.bg_dialog)
		orientation = VERTICAL
		
		// 24 dp in pixels, doubled for the sides: at density 2 this gives 48 px top and bottom and
		// 96 px left and right.
		val padding = (24 * context.resources.displayMetrics.density).toInt()
		setPadding(padding * 2, padding, padding * 2, padding)
		
		// Any nonzero value means enabled, and an unset value falls back to 0.
		val airplaneEnabled = Settings.System.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0

		findViewById<View>(R.id.button_airplaneMode).apply {
			
			visibility = if (airplaneEnabled) View.VISIBLE else View.GONE
			setOnClickListener(AirplaneModeClickListener(this@NoInternetView))
		}

		findViewById<View>(R.id.button_wifi).apply {

			visibility = if (airplaneEnabled) View.GONE else View.VISIBLE
			setOnClickListener(WifiClickListener(this@NoInternetView))
		}

		findViewById<View>(R.id.button_mobile).apply {

			visibility = if (airplaneEnabled) View.GONE else View.VISIBLE
			setOnClickListener(MobileClickListener(this@NoInternetView))
		}
	}
	
	companion object {
		
		private val DEFAULT_VALUE = 0
	}
}
