/*
 * Tests the purchase manager singleton against the billing stub. The stub's private billing
 * instance is pulled out by reflection so a test can mark the monthly id as paid before calling
 * buy.
 */
package com.ads.control.iap

import com.ads.control.Constants.KEY_1_MONTH
import com.android.billingclient.api.*
import com.dornelia.hidefile.PremissionActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IAPManagerTest {

    private val iap = IAPManager.getInstance()

    private val billing = IAPManager::class.java.getDeclaredField("billing").apply { isAccessible = true }.get(iap) as BillingClient

    private fun buy() = iap.requestPurchase(Robolectric.buildActivity(PremissionActivity::class.java).get(), KEY_1_MONTH)

    @Test
    fun startChecksWhetherTheMonthlySubscriptionIsOwned() {
        assertTrue(iap.isCheckedPurachse && !iap.isPurchases)
        billing.paid += KEY_1_MONTH
        buy()
        // An owned monthly purchase must not count when another id is checked; checking the
        // monthly id then sets isPurchases.
        iap.checkPurchased("another")
        assertFalse(iap.isPurchases)
        iap.checkPurchased(KEY_1_MONTH)
        assertTrue(iap.isPurchases)
    }

    @Test
    fun purchaseCallsSuccessOnlyWhenPaidAndAcknowledgesIt() {
        var successes = 0
        iap.success = { successes++ }
        buy()
        // Nothing is in paid yet, so the stub cancels this flow and success must not run.
        assertEquals(0, successes)
        billing.paid += KEY_1_MONTH
        buy()
        assertEquals(1, successes)
        var owned = listOf<Purchase>()
        billing.queryPurchasesAsync(QueryPurchasesParams()) { _, list -> owned = list }
        assertTrue(owned.single().isAcknowledged)
    }
}
