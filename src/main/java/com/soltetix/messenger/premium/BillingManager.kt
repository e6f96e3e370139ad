/*
 * Callers get the client through whenConnected: a ready client is handed over at once, otherwise
 * the callback waits in a list and only the first waiter starts a connection. When setup finishes,
 * the waiters run on the main thread with the client on success or null on failure. Purchase
 * updates go to the current listener and, when OK, start a new validation through
 * PremiumActivity.connectBilling; validated expiries live in preferences, one per purchase kind.
 */
package com.soltetix.messenger.premium

import android.animation.Animator
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.soltetix.messenger.App

/**
 * Connects the billing client it is given and hands it to callers once connected; forwards purchase
 * results to [purchaseListener]; premium is active while a validated purchase has not expired.
 */
class BillingManager(private val app: App, clientFactory: (PurchasesUpdatedListener) -> BillingClient) :
    PurchasesUpdatedListener, BillingClientStateListener {

    val client = clientFactory(this)
    private val pending = ArrayList<(BillingClient?) -> Unit>()

    var purchaseListener: ((BillingResult, List<Any>) -> Unit)? = null
    var pulseAnimator: Animator? = null

    val isReady: Boolean
        get() = client.isReady

    fun prefs() = app.preferences

    fun store() = app.preferences

    fun whenConnected(callback: (BillingClient?) -> Unit) {
        if (client.isReady) {
            callback(client)
            return
        }
        pending.add(callback)
        // Waiters that arrive while a connection is under way join the list without starting
        // another.
        if (pending.size == 1) client.startConnection(this)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        Handler(Looper.getMainLooper()).post {
            val ok = result.responseCode == BillingClient.BillingResponseCode.OK
            // Copying before clearing lets a callback call whenConnected again: it lands in a
            // fresh list and, if the client is still not ready, starts a new connection.
            val callbacks = ArrayList(pending)
            pending.clear()
            for (callback in callbacks) callback(if (ok) client else null)
        }
    }

    override fun onBillingServiceDisconnected() {}

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        purchaseListener?.invoke(result, purchases ?: emptyList())
        // A new purchase is validated like the ones found at start
        if (result.responseCode == BillingClient.BillingResponseCode.OK) PremiumActivity.connectBilling(app)
    }

    /** Stores the latest expiry validated for one kind of purchase ("subs" or "inapp"). */
    fun setExpiry(type: String, expires: Long) {
        app.preferences.prefs.edit().putLong("premiumExpires_$type", expires).apply()
    }

    fun isPremiumActive(): Boolean {
        val prefs = app.preferences.prefs
        // The later expiry counts: a subscription ending tomorrow keeps premium active even if the
        // in-app expiry has passed; with neither stored both read 0, so premium is off.
        return maxOf(prefs.getLong("premiumExpires_subs", 0), prefs.getLong("premiumExpires_inapp", 0)) > System.currentTimeMillis()
    }
}
