/*
 * A callable used where a billing client is handed over; given a non-null client it launches the
 * purchase flow for the stored SKU details on the sale screen, and does nothing for null.
 */
package com.soltetix.messenger.premium

import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams

class SaleBillingFlowLauncher(private val activity: PremiumSaleActivity, private val sku: SkuDetails) :
    (BillingClient?) -> Unit {
        override fun invoke(billingClient: BillingClient?) {
            billingClient?.launchBillingFlow(
                activity,
                BillingFlowParams.newBuilder()
                    .setSkuDetails(sku)
                    .build()
            )
        }
}
