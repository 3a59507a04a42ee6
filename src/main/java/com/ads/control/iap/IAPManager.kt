/*
 * Wraps a Play Billing client for one subscription product and is shared through a lazily created
 * singleton. Callers must run init first, because it builds the client and starts the connection.
 * When setup succeeds, init calls checkPurchased, which queries owned subscriptions and sets
 * isPurchases. requestPurchase looks up the product details and opens the billing screen. Its
 * outcome comes back through the listener built in init, which consumes and acknowledges each
 * purchased item and then calls success.
 */
package com.ads.control.iap

import android.app.Activity
import android.app.Application
import android.util.Log
import com.ads.control.Constants
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams

class IAPManager {

    /**
     * Only init assigns this, so calling checkPurchased or requestPurchase before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billing: BillingClient
    var success: ((Unit) -> Unit)? = null
    /**
     * Becomes true once a query is actually sent, not when its answer arrives.
     */
    var isCheckedPurachse = false
    /**
     * Set to true asynchronously from the query callback and never reset to false, so reading it
     * right after checkPurchased may still show false.
     */
    var isPurchases = false
    fun checkPurchased(keyPurchase: String) {
        Log.i("ab_do", "checkPurchased1")
        // If the client is not connected, the method returns quietly and leaves isCheckedPurachse
        // false.
        if (!billing.isReady) return
        isCheckedPurachse = true
        Log.i("ab_do", "checkPurchased2")
        billing.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
                .build(),
            PurchasesResponseListener { _, list ->
                loop@ for (purchase in list) {
                    for (key in purchase.skus) {
                        // A match needs both the product id and the PURCHASED state, so pending
                        // purchases are not counted.
                        if (key == keyPurchase && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            isPurchases = true
                            // The labeled break stops scanning every remaining purchase at the
                            // first match.
                            break@loop
                        }
                    }
                }
            })
    }

    fun requestPurchase(activity: Activity, id: String) {
        val skuList = ArrayList<String>()
        skuList.add(id)
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        billing.querySkuDetailsAsync(params.build()) { _, skuDetailsList ->
            if (skuDetailsList.isNullOrEmpty()) return@querySkuDetailsAsync
            // Only one id was requested, so the first entry is the one used.
            val skuDetails = skuDetailsList[0]
            if (skuDetails != null) {
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()

                // The purchase outcome is delivered to the PurchasesUpdatedListener set up in
                // init, not to this callback.
                billing.launchBillingFlow(activity, billingFlowParams)
            }
        }
    }

    fun init(application: Application) {
        val listener =
            PurchasesUpdatedListener { billingResult: BillingResult, purchases: List<Purchase>? ->
                if (purchases.isNullOrEmpty()) return@PurchasesUpdatedListener
                for (purchase in purchases) {
                    if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
                    val consumeParams =
                        ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    // This runs without waiting, and its completion callback does nothing.
                    billing.consumeAsync(consumeParams) { _, _ -> }
                    // Only purchases not yet acknowledged are sent for acknowledgement.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                        billing.acknowledgePurchase(acknowledgePurchaseParams) {

                        }
                    }
                    // This runs once per purchased item, so two purchased items give two calls.
                    // Each call happens right after the consume and acknowledge requests are sent,
                    // before they finish.
                    success?.invoke(Unit)
                }
            }
        // The listener is attached before the connection starts, so updates from any later billing
        // flow reach it.
        billing = BillingClient.newBuilder(application)
            .setListener(listener)
            .enablePendingPurchases()
            .build()
        billing.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    //Lấy thông tin product purchase hiện tại
                    checkPurchased(Constants.KEY_1_MONTH)
                    val skuList = ArrayList<String>()
                    skuList.add(Constants.KEY_1_MONTH)
                    val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
                    billing.querySkuDetailsAsync(params.build()) { _, skuDetailsList ->
                        if (skuDetailsList.isNullOrEmpty()) return@querySkuDetailsAsync
                    }
                }

            }

            // Nothing happens on disconnect, so later checkPurchased calls return early while the
            // client is not ready.
            override fun onBillingServiceDisconnected() {}
        })
    }

    companion object {

        /**
         * Created on the first getInstance call and reused after that.
         */
        private var instance: IAPManager? = null

        private fun setInstance(value: IAPManager) {
            instance = value
        }

        fun getInstance(): IAPManager {
            if (instance == null) {
                setInstance(IAPManager())
            }
            return instance!!
        }

    }
}
