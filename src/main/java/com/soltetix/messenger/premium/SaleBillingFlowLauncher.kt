package com.soltetix.messenger.premium

import com.android.billingclient.api.SkuDetails
import j3.BillingClient
import j3.BillingFlowParams

/**
 * This launches the flow for the SkuDetails given at construction. A null client launches nothing.
 */
class SaleBillingFlowLauncher(private val activity: PremiumSaleActivity, private val sku: SkuDetails) :
    (BillingClient?) -> Unit {
        override fun invoke(billingClient: BillingClient?) {
            billingClient?.launchBillingFlow(
                activity,
                BillingFlowParams.Builder()
                    .setSkuDetails(sku)
                    .build()
            )
        }
}
