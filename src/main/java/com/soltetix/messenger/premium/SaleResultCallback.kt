package com.soltetix.messenger.premium

import android.widget.Button
import com.google.android.material.snackbar.Snackbar
import com.soltetix.messaging.R
import j3.BillingResult

/**
 * This handles the sale purchase result. Success closes the screen, a cancel does nothing, and
 * other codes show a snackbar on the continue button. Nothing runs once the activity is finishing.
 */
class SaleResultCallback(private val activity: PremiumSaleActivity) :
    (BillingResult, List<Any>) -> Unit {
    override fun invoke(result: BillingResult, ignore: List<Any>) {
        if (!activity.isFinishing) {
            // 0: purchase completed, 1: canceled by the user
            when (result.a) {
                0 -> {
                    activity.finish()
                }
                1 -> {
                }
                else ->
                    Snackbar.make(
                        activity.getCachedView(R.id.button_continue) as Button,
                        result.b + " (${result.a})",
                        Snackbar.LENGTH_LONG
                    ).show()
            }
        }
    }
}
