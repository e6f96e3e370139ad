/*
 * Tests the premium purchase screens and purchase validation. The billing client is a
 * PlayBillingStandIn reached through app.billing.client: tests add products to it, disconnect or
 * reconnect it, and complete purchases, while results are fed to app.billing.onPurchasesUpdated.
 * Validation requests go to a local JsonServer because PremiumActivity.validationUrl is redirected
 * before each test and restored afterwards. Most checks idle the main looper first, since
 * products, snackbars and dialogs appear asynchronously.
 */
package com.soltetix.messenger

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.soltetix.messaging.R
import com.soltetix.messenger.TestHost.app
import com.soltetix.messenger.TestHost.idle
import com.soltetix.messenger.premium.PremiumActivity
import com.soltetix.messenger.premium.PremiumSaleActivity
import localserver.JsonServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import playstore.PlayBillingStandIn

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    /**
     * Getter, so each use reads the billing client app.billing holds at that moment.
     */
    private val store get() = app.billing.client as PlayBillingStandIn

    /**
     * Product JSON with a fixed €9.99 price for the given SKU and type ("subs" or "inapp").
     */
    private fun product(sku: String, type: String) =
        """{"productId":"$sku","type":"$type","price":"€9.99","price_amount_micros":9990000,"price_currency_code":"EUR"}"""

    /**
     * Purchase JSON holding only the SKU and token, with an empty signature.
     */
    private fun purchase(sku: String, token: String) = Purchase("""{"productId":"$sku","purchaseToken":"$token"}""", "")

    /**
     * Runs pending main-looper work first, then returns the snackbar's text, or null if no
     * snackbar is shown.
     */
    private fun snackbar(activity: Activity) =
        idle().let { _ -> activity }.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Purchases are validated by the local stand-in, never by an outside host. */
    private val server = JsonServer()
    /**
     * Saved before the redirect so the After method can put the original URL back.
     */
    private val validationUrl = PremiumActivity.validationUrl

    @Before
    fun playableSoundsAndLocalValidation() {
        // Gives every sound a 300 ms media entry so MediaPlayer can prepare and play sound files.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        PremiumActivity.validationUrl = server.url("/inapp/")
    }

    @After
    fun restoreValidation() {
        PremiumActivity.validationUrl = validationUrl
        server.close()
    }

    private fun premiumScreen(): PremiumActivity {
        // Both subscription products must be known before the screen loads its SKU details.
        store.addProduct(product("com.soltetix.messaging.year0", "subs"))
        store.addProduct(product("com.soltetix.messaging.month0", "subs"))
        val screen = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        idle()
        return screen
    }

    @Test
    fun premiumScreenShowsTheSubscription() {
        val screen = premiumScreen()
        val trial = screen.findViewById<Button>(R.id.button_trial)
        // By default the trial button carries the yearly SKU details; once monthlyPremium is set,
        // a newly built screen carries the monthly SKU instead.
        assertEquals("com.soltetix.messaging.year0", (trial.tag as SkuDetails).sku)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.button_monthFree).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.button_year).visibility)
        assertTrue(screen.findViewById<TextView>(R.id.textView_trialDesc).text.contains("€9.99"))
        app.preferences.prefs.edit().putBoolean("monthlyPremium", true).apply()
        assertEquals("com.soltetix.messaging.month0", (premiumScreen().findViewById<View>(R.id.button_trial).tag as SkuDetails).sku)
        screen.findViewById<View>(R.id.button_close).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun buyPremium() {
        val screen = premiumScreen()
        val progress = screen.findViewById<View>(R.id.layout_progress)
        screen.findViewById<View>(R.id.button_trial).performClick()
        // The progress layout shows while the purchase flow starts and is hidden once the looper
        // has run.
        assertEquals(View.VISIBLE, progress.visibility)
        idle()
        assertEquals(View.GONE, progress.visibility)
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(snackbar(screen))

        // A failed purchase result shows a snackbar as "debug message (response code)", here
        // "Error (6)".
        app.billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(6).setDebugMessage("Error").build(), null)
        idle()
        assertEquals("Error (6)", snackbar(screen))

        screen.findViewById<View>(R.id.button_trial).performClick()
        // A completed subscription purchase shows the thank-you dialog; dismissing it finishes the
        // screen.
        store.completePurchase("subs", purchase("com.soltetix.messaging.year0", "t"))
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(screen.getString(R.string.premium_thankYou_text),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textView_text).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun buyNeedsReadyClientAndProduct() {
        val screen = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        // With the connection ended, a click shows the error_load snackbar.
        store.endConnection()
        screen.findViewById<View>(R.id.button_trial).performClick()
        assertEquals(screen.getString(R.string.error_load), snackbar(screen))
        store.startConnection(app.billing)
        idle()
        // After reconnecting with no products added, a click leaves the progress layout hidden.
        screen.findViewById<View>(R.id.button_trial).performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layout_progress).visibility)
    }

    @Test
    fun freeMonthResultShowsItsDialog() {
        val controller = Robolectric.buildActivity(PremiumActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.button_monthFree).performClick()
        // Returns RESULT_OK for the activity started by the free-month button, which makes the
        // screen show its confirmation dialog.
        org.robolectric.Shadows.shadowOf(controller.get()).receiveResult(
            org.robolectric.Shadows.shadowOf(controller.get()).nextStartedActivity, Activity.RESULT_OK, null)
        assertEquals(controller.get().getString(R.string.premium_monthFree_confirm),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textView_text).text.toString())
    }

    @Test
    fun saleScreen() {
        store.addProduct(product("com.soltetix.messaging.special.offer.50", "inapp"))
        val sale = Robolectric.buildActivity(PremiumSaleActivity::class.java).setup().get()
        idle()
        val buy = sale.findViewById<Button>(R.id.button_continue)
        assertEquals("$11.99", buy.text.toString())
        // Back press alone does not finish the sale screen, and neither does starting the
        // purchase.
        sale.onBackPressed()
        assertFalse(sale.isFinishing)
        buy.performClick()
        idle()
        assertFalse(sale.isFinishing)
        // Here the snackbar reads "No (3)"; the later successful in-app purchase finishes the
        // screen.
        app.billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(3).setDebugMessage("No").build(), null)
        assertEquals("No (3)", snackbar(sale))
        store.completePurchase("inapp", purchase("com.soltetix.messaging.special.offer.50", "s"))
        idle()
        assertTrue(sale.isFinishing)
    }

    @Test
    fun purchasesAreValidatedAndLatestExpiryKept() {
        val later = System.currentTimeMillis() + 86_400_000
        // Each token gets its own answer: "a" expires a second before "b", and any other token
        // gets an error body.
        server.answer("/inapp/") {
            when (it["token"]) {
                "a" -> JsonServer.Answer(200, """{"expires":${later - 1000}}""")
                "b" -> JsonServer.Answer(200, """{"expires":$later}""")
                else -> JsonServer.Answer(200, """{"error":"invalid"}""")
            }
        }
        var result: Long? = null
        // The non-Purchase entry sends no request. The three purchases are checked in list order,
        // and the callback receives the latest expiry, that of "b".
        PremiumActivity.validatePurchases("app", listOf(purchase("x", "a"), purchase("y", "b"), purchase("z", "c"), "other")) { result = it }
        TestHost.await { result != null }
        assertEquals(later, result)
        assertEquals(listOf("a", "b", "c"), server.requests.map { it["token"] })
        assertEquals("y", server.requests[1]["sku"])

        result = null
        PremiumActivity.validatePurchases("app", listOf(purchase("z", "c"))) { result = it }
        TestHost.await { result != null }
        // When every purchase is rejected, the callback receives 0.
        assertEquals(0L, result)

        assertFalse(app.billing.isPremiumActive())
        // Completing a purchase whose token validates to a future expiry makes premium active once
        // the check returns.
        store.completePurchase("subs", purchase("com.soltetix.messaging.year0", "b"))
        TestHost.await { app.billing.isPremiumActive() }
        assertTrue(app.billing.isPremiumActive())
    }
}
