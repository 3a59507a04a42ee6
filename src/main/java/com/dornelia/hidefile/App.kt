/*
 * Initializes the purchase manager with the application once the process starts.
 */
package com.dornelia.hidefile

import android.app.Application
import com.ads.control.iap.IAPManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        IAPManager.getInstance().init(this)
    }
}
