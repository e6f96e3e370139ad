/*
 * Handles a sale purchase result: the screen closes on success, stays as it is on cancel, and
 * otherwise shows the debug message followed by the code in parentheses in a snackbar on the
 * continue button. A result arriving while the screen is finishing is ignored.
 */
package com.soltetix.messenger.premium

import android.widget.Button
import com.google.android.material.snackbar.Snackbar
import com.soltetix.messaging.R
import com.android.billingclient.api.BillingResult

class SaleResultCallback(private val activity: PremiumSaleActivity) :
    (BillingResult, List<Any>) -> Unit {
    override fun invoke(result: BillingResult, ignore: List<Any>) {
        if (!activity.isFinishing) {
            // 0: purchase completed, 1: canceled by the user
            when (result.responseCode) {
                0 -> {
                    activity.finish()
                }
                1 -> {
                }
                else ->
                    Snackbar.make(
                        activity.getCachedView(R.id.button_continue) as Button,
                        result.debugMessage + " (${result.responseCode})",
                        Snackbar.LENGTH_LONG
                    ).show()
            }
        }
    }
}
