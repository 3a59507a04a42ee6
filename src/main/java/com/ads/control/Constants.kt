/*
 * Holds the subscription product id IAPManager checks after billing setup succeeds.
 */
package com.ads.control

object Constants {
    const val KEY_1_MONTH = "9978971630702535c"
}
