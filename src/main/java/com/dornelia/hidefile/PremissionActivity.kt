/*
 * Serves as a base activity that asks for storage access and reports the outcome through a Boolean
 * callback. On Android R and later, it opens the all-files-access settings screen through
 * activityLauncher and checks isExternalStorageManager when the user returns. On older versions,
 * it falls back to the WRITE_EXTERNAL_STORAGE runtime permission. requestPermission stores the
 * callback, and onRequestPermissionsResult invokes it for request code 111.
 */
package com.dornelia.hidefile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import android.app.Activity

open class PremissionActivity : AppCompatActivity() {

    /**
     * onRequestPermissionsResult ignores results that carry any other request code.
     */
    private val MY_PERMISSIONS_REQUEST: Int = 111

    /**
     * Holds only the latest callback, so a second request made before the first is answered
     * replaces it.
     */
    private var permissionComplete: ((granded: Boolean) -> Unit)? = null

    /**
     * Registered as a property initializer during construction, because AndroidX requires result
     * launchers to be registered before the activity is started.
     */
    private val activityLauncher =
        BetterActivityResult.registerActivityForResult(this)

    fun getMY_PERMISSIONS_REQUEST(): Int {
        return MY_PERMISSIONS_REQUEST
    }

    /**
     * Lets subclasses launch their own intents through the same registered launcher.
     */
    protected fun getActivityLauncher(): BetterActivityResult<Intent, ActivityResult> {
        return activityLauncher
    }


    /**
     * The callback gets true at once if access is already granted; otherwise it is called after
     * the user returns from settings.
     */
    fun requestPermissionStorage(result: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                var intent: Intent
                // Ignores the returned result code and rechecks the actual access state instead.
                val onReturn = { _: ActivityResult ->
                    if (Environment.isExternalStorageManager()) {
                        result(true)
                    } else {
                        result(false)
                    }
                }
                try {
                    intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.data = Uri.parse(String.format("package:%s", applicationContext.packageName))
                    activityLauncher.launch(intent, onReturn)
                } catch (e: Exception) {
                    // If the per-app settings screen cannot be launched, this opens the general
                    // all-files-access list, which carries no package data.
                    intent = Intent()
                    intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                    activityLauncher.launch(intent, onReturn)
                }
            } else {
                result(true)
            }
        } else {
            requestPermission(result, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    open fun requestPermission(complete: (granded: Boolean) -> Unit, vararg permissions: String) {
        permissionComplete = complete
        // Below M, permissions are granted at install time, so complete(true) runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermissonAccept(
                this,
                *permissions
            )
        ) {
            // The answer arrives later in onRequestPermissionsResult.
            requestRuntimePermission(this, *permissions)
        } else {
            complete(true)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            // This rechecks with checkSelfPermission instead of reading grantResults. An empty
            // permissions array, as when the dialog is interrupted, counts as denied.
            if (permissions.isNotEmpty() && checkPermissonAccept(this, *permissions)) {
                permissionComplete?.invoke(true)
            } else {
                permissionComplete?.invoke(false)
            }
        }

    }

    private fun requestRuntimePermission(activity: Activity, vararg permisions: String) {
        if (!checkPermissonAccept(activity, *permisions)) {
            ActivityCompat.requestPermissions(activity, permisions, MY_PERMISSIONS_REQUEST)
        }
    }

    /**
     * Returns true only if every permission is granted, and an empty list returns true.
     */
    private fun checkPermissonAccept(context: Context, vararg permissons: String): Boolean {
        permissons.forEach {
            if (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }
}
