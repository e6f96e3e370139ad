/*
 * Shows the premium subscription screen and runs purchases and receipt checks through the app's
 * billing helper. On creation it hides several views, pulses the trial button and, once billing
 * connects, asks for subscription details of one SKU chosen by the stored monthlyPremium flag,
 * handing them to PremiumSkuListener. startPurchase reads the SkuDetails from a clicked view's
 * tag, shows a progress overlay, installs a purchase listener and then launches the billing flow;
 * the listener hides the overlay and reacts to the response code. The companion queries owned
 * subscriptions and in-app items, and validatePurchases sends each purchase to a server on a
 * background thread and reports the latest expiry found.
 */
package com.soltetix.messenger.premium

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.SkuDetails
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.soltetix.messaging.R
import com.soltetix.messenger.App
import base.BaseActivity
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetailsParams
import java.io.IOException
import java.io.InputStreamReader
import java.util.Date
import org.json.JSONObject
import com.soltetix.messenger.utils.ViewUtils
import http.HttpRequest

class PremiumActivity : BaseActivity() {

    /**
     * Memoizes findViewById results per id; a lookup that returns null is not stored, so it is
     * tried again on the next call.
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

    override fun allowsBackNavigation(): Boolean = true

    /**
     * Only request code 1 with RESULT_OK shows the free-month thank-you dialog; the superclass is
     * called afterwards in every case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == RESULT_OK)
            showThankYouDialog(
                R.string.sticker_congratulationsTitle,
                R.string.premium_monthFree_confirm
            )
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        (getCachedView(R.id.textView_games) as TextView).visibility = View.GONE

        (getCachedView(R.id.button_close) as ImageButton).setOnClickListener { finish() }
        pulse(getCachedView(R.id.button_trial) as Button, 1.1f, 500, -1)

        val monthFree = getCachedView(R.id.button_monthFree) as Button
        ViewUtils.setTint(ContextCompat.getColor(this, R.color.orange), monthFree)

        (getCachedView(R.id.button_year) as Button).visibility = View.GONE
        (getCachedView(R.id.button_month) as Button).visibility = View.GONE
        (getCachedView(R.id.textView_trialDesc) as TextView).visibility = View.GONE
        (getCachedView(R.id.textView_trialTerms) as TextView).visibility = View.GONE

        // The client passed to the block is nullable, so the details query is skipped when it is
        // null.
        billing().whenConnected {
            val legacy = billing().prefs().getBoolean("monthlyPremium")
            // Example: with package name com.x and monthlyPremium true the SKU is com.x.month0;
            // with the flag false it is com.x.year0.
            val sku = packageName + if (legacy) ".month0" else ".year0"
            it?.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder()
                    .setSkusList(arrayListOf(sku))
                    .setType("subs")
                    .build(),
                PremiumSkuListener(sku, this, legacy)
            )
        }

        (getCachedView(R.id.button_trial) as Button).setOnClickListener(
            PurchaseClickListener(this)
        )

        (getCachedView(R.id.button_monthFree) as Button).setOnClickListener(
            MonthFreeClickListener(this)
        )

        (getCachedView(R.id.button_year) as Button).setOnClickListener(
            PurchaseClickListener(this)
        )

        (getCachedView(R.id.button_month) as Button).setOnClickListener(
            PurchaseClickListener(this)
        )
    }

    // Start in-app purchase
    fun startPurchase(view: View) {
        // Stops before the view tag is read or the overlay is shown when the billing helper is not
        // ready.
        if (!billing().isReady) {
            showLoadError()
            return
        }
        val tag = view.tag
        // Only a view whose tag holds SkuDetails can start a purchase; any other tag returns
        // silently, before the progress overlay appears.
        val d: SkuDetails = tag as? SkuDetails ?: return

        // Show the progress layout
        (getCachedView(R.id.layout_progress) as FrameLayout).visibility = View.VISIBLE

        // Purchase notifications
        billing().purchaseListener = { billingResult, _ ->
            // Hide the progress layout
            if (!isFinishing) {
                (getCachedView(R.id.layout_progress) as FrameLayout).visibility = View.GONE
                // 0: purchase completed, 1: canceled by the user
                when (billingResult.responseCode) {
                    // On success the purchase is logged and the thank-you dialog is shown, whose
                    // dismissal goes to PremiumDialogDismissListener.
                    0 -> {
                        App.logEvent(this, App.MessageEvent.PremiumPurchased)
                        showThankYouDialog(
                            R.string.premium_thankYou_title,
                            R.string.premium_thankYou_text
                        )
                    }

                    // A user cancel shows no message; the overlay has already been hidden above.
                    1 -> {
                    }

                    else ->
                        Snackbar.make(
                            getCachedView(R.id.button_month) as Button,
                            billingResult.debugMessage + " (${billingResult.responseCode})",
                            Snackbar.LENGTH_LONG
                        ).show()
                }
            }
        }

        // The attempt is logged before the flow starts, so it is counted even when the flow is
        // later canceled or fails.
        App.logEvent(this, App.MessageEvent.PremiumPurchase)

        // Start the purchase flow
        billing().whenConnected {
            // The purchase listener is set before this call, so the result of this flow reaches
            // it.
            it?.launchBillingFlow(
                this,
                BillingFlowParams.newBuilder()
                    .setSkuDetails(d)
                    .build()
            )
        }
    }

    /**
     * Builds a PremiumDialogView with the thank-you image, the given title and text and a single
     * button, then shows it; the dismiss listener is attached after show and is skipped when the
     * view has no dialog.
     */
    fun showThankYouDialog(titleRes: Int, textRes: Int) {
        // Inflate the dialog
        val title = getString(titleRes)
        val message = getString(textRes)
        val view = PremiumDialogView(
            this,
            R.drawable.premium_thankyou,
            title,
            message
        )
        val hideText = getString(R.string.premium_thankYou_button)
        view.addButton(
            0, hideText, null
        )
        view.setup()
        view.show()

        // Set dismiss listener
        view.dialog?.setOnDismissListener(PremiumDialogDismissListener(this))

        // Play sound?
        if (billing().store().isEnabled)
            // A new MediaPlayer plays the win sound each time a dialog is shown, only when the
            // store's isEnabled flag is set.
            MediaPlayer.create(this, R.raw.win).start()
    }

    companion object {
        @JvmField
        val NO_FLAGS = 0

        /** The purchase-validation server; a setting, so a run can point it at another server. */
        @JvmField
        var validationUrl = "https://billing.example/inapp/"

        /**
         * Queries both subscriptions and one-time purchases on the connected client; each query
         * gets its own PurchasesListener tagged with its type.
         */
        fun connectBilling(context: Context) {
            App.get(context).billing.whenConnected {
                it?.queryPurchasesAsync(
                    "subs",
                    PurchasesListener(context, "subs")
                )
                it?.queryPurchasesAsync(
                    "inapp",
                    PurchasesListener(context, "inapp")
                )
            }
        }

        // Validates the purchases with the server and reports the latest expiry time found
        fun validatePurchases(
            appUid: String,
            purchases: List<Any>,
            onValidated: (Long) -> Unit
        ) {
            // The suppressions cover the casts of the vararg items and the deprecated AsyncTask
            // API.
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            class ReceiptValidator : AsyncTask<Any, Void, Long>() {
                /**
                 * Runs off the main thread and checks purchases one after another, so one slow
                 * server reply delays all later ones.
                 */
                override fun doInBackground(vararg purchases: Any): Long {
                    var maxExpires = 0L
                    for (p in purchases) {
                        // Takes the first SKU of a Purchase or PurchaseHistoryRecord; any other
                        // item, or one with no SKUs, is skipped.
                        val sku = (p as? Purchase)?.skus?.firstOrNull()
                            ?: (p as? PurchaseHistoryRecord)?.skus?.firstOrNull()
                            ?: continue
                        // For a history record the token is read from its raw JSON, using the
                        // token key and falling back to purchaseToken when that key is absent; an
                        // item with no token is skipped.
                        val purchaseToken = (p as? Purchase)?.purchaseToken
                            ?: (p as? PurchaseHistoryRecord)?.let { JSONObject(it.originalJson) }?.let {
                                it.optString("token", it.optString("purchaseToken"))
                            }
                            ?: continue

                        try {
                            App.log("PremiumActivity.validatePurchases", "IAB Validating $sku")
                            // The request carries the app id, SKU and token plus an empty
                            // checkReceipt parameter.
                            val r = HttpRequest(validationUrl)
                            r.params["checkReceipt"] = ""
                            r.params["app"] = appUid
                            r.params["sku"] = sku
                            r.params["token"] = purchaseToken
                            r.connect()
                            val s = r.openStream()
                            // The stream is closed whether or not parsing succeeds, and a failure
                            // while closing is ignored so it cannot replace the parse result or
                            // exception.
                            val response = try {
                                Gson().fromJson(InputStreamReader(s), ReceiptResponse::class.java)
                            } finally {
                                try {
                                    s.close()
                                } catch (ignore: IOException) {
                                }
                            }
                            // An expiry of 0 is the field default, meaning the server sent none,
                            // so the reply is logged as a failure; otherwise the latest expiry is
                            // kept, e.g. replies of 1000 then 3000 leave 3000.
                            if (0L != response.expires) {
                                App.log(
                                    "PremiumActivity.validatePurchases",
                                    "IAB $sku expires ${Date(response.expires)}"
                                )
                                maxExpires = maxOf(maxExpires, response.expires)
                            } else {
                                App.log(
                                    "PremiumActivity.validatePurchases",
                                    "IAB $sku failed $response"
                                )
                            }
                        } catch (e: Exception) {
                            // Network and parse errors are logged for that purchase only and do
                            // not stop the loop.
                            App.log(
                                "PremiumActivity.validatePurchases",
                                "IAB $sku failed $e"
                            )
                        }
                    }

                    // Stays 0 when no purchase was validated or the list was empty.
                    return maxExpires
                }

                /**
                 * Runs on the main thread, so the callback may touch the UI.
                 */
                override fun onPostExecute(result: Long) {
                    onValidated(result)
                }
            }

            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            ReceiptValidator().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                *purchases.toTypedArray()
            )
        }

        /**
         * Gson fills these fields from the server reply; a field missing from the JSON keeps its
         * default, null or 0.
         */
        class ReceiptResponse {
            @SerializedName("error")
            var error: String? = null

            @SerializedName("msg")
            var message: String? = null

            @SerializedName("expires")
            var expires: Long = 0

            /**
             * Lists only the fields that are set, e.g. an error "x" with expires 5 prints as
             * error=x expires=5, and an all-default reply prints as an empty string.
             */
            override fun toString(): String =
                ((if (null == error) "" else "error=${error} ") +
                        (if (null == message) "" else "msg=${message} ") +
                        (if (0L == expires) "" else "expires=${expires} ")).trim()

            /**
             * Two replies are equal when error, message and expires all match.
             */
            override fun equals(other: Any?): Boolean {
                if (other === this)
                    return true
                if (other !is ReceiptResponse)
                    return false
                val r = other as ReceiptResponse
                if (error != r.error)
                    return false
                if (message != r.message)
                    return false
                if (expires != r.expires)
                    return false
                return true
            }

            /**
             * Combines the three fields with multiplier 31; Kotlin's nullable hashCode yields 0
             * for a null string, so replies equal under equals hash alike.
             */
            override fun hashCode(): Int =
                (error.hashCode() * 31 + message.hashCode()) * 31 + expires.hashCode()
        }
    }
}
