// Stand-in for Play Billing, which no registry serves: what IAPManager calls, answered at once. A flow is
// unpaid unless a test's own call has put the id in paid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String)

class Purchase(val skus: ArrayList<String>, val purchaseToken: String) {
    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false

    object PurchaseState { const val PURCHASED = 1 }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) }

fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) }

fun interface SkuDetailsResponseListener { fun onSkuDetailsResponse(result: BillingResult, details: List<SkuDetails>?) }

fun interface ConsumeResponseListener { fun onConsumeResponse(result: BillingResult, purchaseToken: String) }

fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(result: BillingResult) }

class QueryPurchasesParams {
    fun setProductType(value: String) = this
    fun build() = this
    companion object { fun newBuilder() = QueryPurchasesParams() }
}

class SkuDetailsParams {
    var skus = listOf<String>()
    fun setSkusList(value: List<String>) = apply { skus = value }
    fun setType(value: String) = this
    fun build() = this
    companion object { fun newBuilder() = SkuDetailsParams() }
}

class BillingFlowParams {
    lateinit var skuDetails: SkuDetails
    fun setSkuDetails(value: SkuDetails) = apply { skuDetails = value }
    fun build() = this
    companion object { fun newBuilder() = BillingFlowParams() }
}

class PurchaseTokenParams {
    var purchaseToken = ""
    fun setPurchaseToken(value: String) = apply { purchaseToken = value }
    fun build() = this
    companion object { fun newBuilder() = PurchaseTokenParams() }
}

typealias ConsumeParams = PurchaseTokenParams
typealias AcknowledgePurchaseParams = PurchaseTokenParams

class BillingClient {
    private lateinit var listener: PurchasesUpdatedListener
    var isReady = false
        private set
    val paid = mutableSetOf<String>()
    private val purchases = mutableListOf<Purchase>()
    private val ok = BillingResult(BillingResponseCode.OK)

    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        stateListener.onBillingSetupFinished(ok)
    }

    /**
     * Ignores the params, so every held purchase comes back whatever product type is asked, unlike
     * Play Billing, which returns only purchases of that type.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(ok, purchases.toList())

    /**
     * Makes details for any non-empty id, while Play Billing returns details only for products
     * that exist for the app.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(ok, params.skus.filter { it.isNotEmpty() }.map(::SkuDetails))

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val id = params.skuDetails.sku
        val bought = if (id in paid) listOf(Purchase(arrayListOf(id), "$id.${purchases.size}")) else null
        val result = if (bought == null) BillingResult(BillingResponseCode.USER_CANCELED) else ok
        bought?.let { purchases += it }
        listener.onPurchasesUpdated(result, bought)
        return result
    }

    /**
     * Leaves the purchase in place; in Play Billing a consumed purchase is no longer returned by
     * queryPurchasesAsync.
     */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) =
        listener.onConsumeResponse(ok, params.purchaseToken)

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(ok)
    }

    fun setListener(value: PurchasesUpdatedListener) = apply { listener = value }
    fun enablePendingPurchases() = this
    fun build() = this

    object ProductType { const val SUBS = "subs" }
    object SkuType { const val SUBS = "subs" }
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    companion object { fun newBuilder(context: Context) = BillingClient() }
}
