/*
 * Billing callbacks for the premium screens that move their UI work onto the main thread with
 * runOnUiThread. The SKU listeners leave the chosen SkuDetails in view tags, where the click
 * listeners read it back; a response with no matching offer changes nothing.
 */
package com.soltetix.messenger.premium

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.soltetix.messaging.R

/** Puts the queried subscription on the purchase buttons and shows its price. */
class PremiumSkuListener(val sku: String, val activity: PremiumActivity, val legacy: Boolean) : SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(result: BillingResult, list: MutableList<SkuDetails>?) {
        // Only the entry whose sku matches the requested id is used; other entries and a null list
        // are ignored.
        val details = list?.firstOrNull { it.sku == sku } ?: return
        activity.runOnUiThread {
            for (id in intArrayOf(R.id.button_trial, R.id.button_year, R.id.button_month)) {
                activity.getCachedView(id)?.tag = details
            }
            (activity.getCachedView(R.id.textView_trialDesc) as TextView).apply {
                // The price fills the string's placeholder; legacy selects the month wording
                // instead of the year one.
                text = activity.getString(if (legacy) R.string.premium_trialDesc_month else R.string.premium_trialDesc_year, details.price)
                visibility = View.VISIBLE
            }
        }
    }
}

/** Puts the queried offer on the continue button. */
class SaleSkuListener(val activity: PremiumSaleActivity) : SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(result: BillingResult, list: MutableList<SkuDetails>?) {
        val details = list?.firstOrNull() ?: return
        activity.runOnUiThread { activity.getCachedView(R.id.button_continue)?.tag = details }
    }
}

/** Closing the thank-you dialog closes the screen. */
class PremiumDialogDismissListener(val activity: Activity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) = activity.finish()
}
