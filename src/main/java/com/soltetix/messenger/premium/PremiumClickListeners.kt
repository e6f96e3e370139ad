/*
 * Click listeners for the premium and sale screens; each holds its activity and leaves the work to
 * it or to the billing manager. The sale button reads the SkuDetails left in its tag, so a tap
 * before the offer has loaded, or while billing is not ready, shows the load error instead.
 */
package com.soltetix.messenger.premium

import android.content.Intent
import android.view.View
import com.soltetix.messaging.R
import com.android.billingclient.api.SkuDetails

/** The trial, year and month buttons: buys the offer that PremiumSkuListener put on the button. */
class PurchaseClickListener(val activity: PremiumActivity) : View.OnClickListener {
    override fun onClick(view: View) = activity.startPurchase(view)
}

/** A free month for sharing the app: the share's result (request code 1) shows the confirmation. */
class MonthFreeClickListener(val activity: PremiumActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.premium_monthFree_share))
        // The result comes back to the activity's onActivityResult under request code 1; a null
        // title leaves the chooser's default title.
        activity.startActivityForResult(Intent.createChooser(share, null), 1)
    }
}

class SaleCloseClickListener(val activity: PremiumSaleActivity) : View.OnClickListener {
    override fun onClick(view: View) = activity.finish()
}

/** Launches the purchase of the offer that SaleSkuListener put on the button. */
class SaleContinueClickListener(val activity: PremiumSaleActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val sku = view.tag as? SkuDetails
        if (sku == null || !activity.billing().isReady) {
            activity.showLoadError()
            return
        }
        // The result callback is set before the flow starts, so the purchase update reaches
        // SaleResultCallback.
        activity.billing().purchaseListener = SaleResultCallback(activity)
        activity.billing().whenConnected(SaleBillingFlowLauncher(activity, sku))
    }
}
