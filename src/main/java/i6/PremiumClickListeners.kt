package i6

import android.content.Intent
import android.view.View
import com.soltetix.messaging.R
import com.soltetix.messenger.premium.PremiumActivity
import com.soltetix.messenger.premium.PremiumSaleActivity
import com.soltetix.messenger.premium.SaleBillingFlowLauncher
import com.soltetix.messenger.premium.SaleResultCallback
import com.android.billingclient.api.SkuDetails

class PremiumActivity_TrialClickListener(val activity: PremiumActivity, val which: Int) : View.OnClickListener {
    override fun onClick(view: View) = activity.startPurchase(view)
}

class PremiumActivity_YearClickListener(val activity: PremiumActivity, val which: Int) : View.OnClickListener {
    override fun onClick(view: View) = activity.startPurchase(view)
}

class PremiumActivity_MonthClickListener(val activity: PremiumActivity, val which: Int) : View.OnClickListener {
    override fun onClick(view: View) = activity.startPurchase(view)
}

/** A free month for sharing the app: the share's result (request code 1) shows the confirmation. */
class PremiumActivity_MonthFreeClickListener(val activity: PremiumActivity, val which: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.premium_monthFree_share))
        activity.startActivityForResult(Intent.createChooser(share, null), 1)
    }
}

class SaleCloseClickListener(val activity: PremiumSaleActivity, val which: Int) : View.OnClickListener {
    override fun onClick(view: View) = activity.finish()
}

/** Launches the purchase of the offer that SaleSkuListener put on the button. */
class SaleContinueClickListener(val activity: PremiumSaleActivity, val which: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val sku = view.tag as? SkuDetails
        if (sku == null || !activity.billing().isReady) {
            activity.showLoadError()
            return
        }
        activity.billing().purchaseListener = SaleResultCallback(activity)
        activity.billing().whenConnected(SaleBillingFlowLauncher(activity, sku))
    }
}
