/*
 * Shows a one-time sale offer that the back button cannot close. On creation it cancels the shared
 * pulse animator held by the billing helper, tints the continue button, asks for details of a
 * single in-app SKU for SaleSkuListener once billing connects, and pulses the offer layout. The
 * close and continue buttons hand their clicks to separate listener classes.
 */
package com.soltetix.messenger.premium

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.soltetix.messaging.R
import base.BaseActivity
import com.android.billingclient.api.SkuDetailsParams
import com.soltetix.messenger.utils.ViewUtils

class PremiumSaleActivity : BaseActivity() {

    /**
     * Same per-id view cache as the main premium screen; SaleResultCallback reads the continue
     * button through it.
     */
    private val viewCache = mutableMapOf<Int, View>()
    fun getCachedView(id: Int): View? {
        var view = viewCache[id]
        if (null == view) {
            view = findViewById(id)
            if (null != view)
                viewCache[id] = view
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_sale)

        if (null == savedInstanceState)
            System.currentTimeMillis()

        (getCachedView(R.id.textView_games) as TextView).visibility = View.GONE

        // The animator is nullable, so nothing is cancelled when none is set.
        billing().pulseAnimator?.cancel()

        (getCachedView(R.id.button_close) as ImageButton).setOnClickListener(
            SaleCloseClickListener(this)
        )

        val continueButton = getCachedView(R.id.button_continue) as Button
        ViewUtils.setTint(ContextCompat.getColor(this, R.color.purple), continueButton)
        continueButton.text = "$" + 11.99.toString()

        billing().whenConnected {
            it?.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder()
                    .setSkusList(arrayListOf("com.soltetix.messaging.special.offer.50"))
                    .setType("inapp")
                    .build(),
                SaleSkuListener(this)
            )
        }

        pulse(getCachedView(R.id.layout_pulse) as ConstraintLayout, 1.1f, 500, -1)

        (getCachedView(R.id.button_continue) as Button).setOnClickListener(
            SaleContinueClickListener(this)
        )
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {
    }

    companion object {
        @JvmField
        val NO_FLAGS = 0
    }
}
