// Stand-in for the Google Play billing service: a BillingClient that answers unpaid. It knows the
// products it was given (addProduct); it has no purchases, and every purchase flow ends without
// payment, unless a test's own call (completePurchase) makes one.
package playstore

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.*

class PlayBillingStandIn(context: Context, private val listener: PurchasesUpdatedListener) : BillingClient() {
    private val main = Handler(Looper.getMainLooper())
    private var connected = false
    private val products = ArrayList<SkuDetails>()
    private val purchases = HashMap<String, MutableList<Purchase>>()

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build()

    fun addProduct(json: String) {
        products.add(SkuDetails(json))
    }

    /** For a test's own call only: the purchase goes through. */
    fun completePurchase(type: String, purchase: Purchase) {
        purchases.getOrPut(type) { ArrayList() }.add(purchase)
        main.post { listener.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase)) }
    }

    override fun startConnection(stateListener: BillingClientStateListener) {
        main.post {
            connected = true
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK))
        }
    }

    override fun endConnection() {
        connected = false
    }

    override fun isReady() = connected

    override fun getConnectionState() = if (connected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED

    override fun querySkuDetailsAsync(params: SkuDetailsParams, skuListener: SkuDetailsResponseListener) {
        val found = products.filter { it.type == params.skuType && it.sku in params.skusList }.toMutableList()
        main.post { skuListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found) }
    }

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // No purchase screen appears and the listener is always told USER_CANCELED, where Play
        // shows its payment flow.
        main.post { listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null) }
        return result(BillingResponseCode.OK)
    }

    override fun queryPurchasesAsync(type: String, purchasesListener: PurchasesResponseListener) {
        val found = ArrayList(purchases[type] ?: emptyList())
        main.post { purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found) }
    }

    override fun queryPurchases(type: String) = Purchase.PurchasesResult(result(BillingResponseCode.OK), ArrayList(purchases[type] ?: emptyList()))

    // Every feature is reported unsupported whatever the device, where the real client answers per
    // feature.
    override fun isFeatureSupported(feature: String) = result(BillingResponseCode.FEATURE_NOT_SUPPORTED)

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, ackListener: AcknowledgePurchaseResponseListener) {
        main.post { ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)) }
    }

    override fun consumeAsync(params: ConsumeParams, consumeListener: ConsumeResponseListener) {
        // Always ITEM_NOT_OWNED, even for a purchase made by completePurchase, which also stays
        // listed; Play consumes an owned purchase.
        main.post { consumeListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken) }
    }

    override fun launchPriceChangeConfirmationFlow(activity: Activity, params: PriceChangeFlowParams, changeListener: PriceChangeConfirmationListener) {
        main.post { changeListener.onPriceChangeConfirmationResult(result(BillingResponseCode.FEATURE_NOT_SUPPORTED)) }
    }

    override fun queryPurchaseHistoryAsync(type: String, historyListener: PurchaseHistoryResponseListener) {
        // Always empty, even after completePurchase.
        main.post { historyListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), ArrayList()) }
    }
}
