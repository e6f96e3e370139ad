/*
 * Handles a purchases query for one kind: a failed response is ignored, leaving the stored expiry
 * as it was. On success PremiumActivity.validatePurchases gets the package name and the purchases,
 * and its callback records the returned expiry under this kind through the billing manager.
 */
package com.soltetix.messenger.premium

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.soltetix.messenger.App

/** Validates the purchases of one kind ("subs" or "inapp") and stores their expiry. */
class PurchasesListener(private val context: Context, private val type: String) : PurchasesResponseListener {
    override fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        PremiumActivity.validatePurchases(context.packageName, purchases) { expires ->
            App.get(context).billing.setExpiry(type, expires)
        }
    }
}
