/*
 * Runs PremissionActivity under Robolectric to check start-up, the all-files storage flow through
 * the settings screen, the storage request below Android 11, runtime permission answers and the
 * activity launcher. Each test builds a fresh activity and feeds results to it by hand through
 * Robolectric shadows.
 */
package com.dornelia.hidefile

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Process
import androidx.activity.result.ActivityResult
import com.ads.control.iap.IAPManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PremissionActivityTest {

    /**
     * This subclass exists only so a test can call getActivityLauncher and launch through it.
     */
    class Screen : PremissionActivity() {
        fun open(intent: Intent, onResult: (ActivityResult) -> Unit) = getActivityLauncher().launch(intent, onResult)
    }

    /**
     * setup() drives the activity through create, start and resume, so everything registered
     * during creation is live before a test acts.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(type, intent).setup().get()

    @Test
    fun startRunsInitAndOpensTheLauncherWithAnAppCompatTheme() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric creates the manifest's application class, so this checks that App ran and
        // that its init left isCheckedPurachse set.
        assertTrue(app is App && IAPManager.getInstance().isCheckedPurachse)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertNotNull(open(PremissionActivity::class.java, launch).supportActionBar)
    }

    @Test
    fun storageAccessOpensTheSettingsScreenAndAnswersOnReturn() {
        ShadowEnvironment.addExternalDir("sdcard")
        val activity = open(PremissionActivity::class.java)
        val ops = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        fun manage(mode: Int) = ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.packageName, mode)
        val answers = mutableListOf<Boolean>()
        // With no app-ops mode set yet, the request is answered true at once without opening
        // settings; this gives the first true in answers.
        activity.requestPermissionStorage { answers += it }
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Each pass first denies access so the request must open settings, then sets the mode
        // before a cancelled result returns. The answer follows the mode: true for MODE_ALLOWED,
        // false for MODE_ERRORED.
        for (mode in listOf(AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_ERRORED)) {
            manage(AppOpsManager.MODE_ERRORED)
            activity.requestPermissionStorage { answers += it }
            val settings = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION package:com.dornelia.hidefile", "${settings.action} ${settings.data}")
            manage(mode)
            shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        }
        assertEquals(listOf(true, true, false), answers)
        // Unresolvable intents now count as missing, and only the general all-files screen
        // resolves. The still-denied request is expected to open that screen instead of the
        // per-app one.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"), ResolveInfo())
        activity.requestPermissionStorage { }
        assertEquals("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION", shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun storageBelowAndroid11AsksForWriteExternalStorage() {
        val activity = open(PremissionActivity::class.java)
        // SDK_INT is forced to Q so the call takes the pre-Android-11 path, and it is set to 35
        // right after the call.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        activity.requestPermissionStorage { }
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun runtimePermissionsAskWithCode111AndAnswerByWhatIsGranted() {
        val activity = open(PremissionActivity::class.java)
        val answers = mutableListOf<Boolean>()
        activity.requestPermission({ answers += it }, WRITE_EXTERNAL_STORAGE)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(111, request.requestCode)
        // A result under another request code adds no answer; the denied result under 111 adds
        // false.
        activity.onRequestPermissionsResult(112, request.requestedPermissions, intArrayOf(-1))
        activity.onRequestPermissionsResult(111, request.requestedPermissions, intArrayOf(-1))
        // After granting, the result under 111 and a fresh request both answer true.
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(111, request.requestedPermissions, intArrayOf(0))
        activity.requestPermission({ answers += it }, WRITE_EXTERNAL_STORAGE)
        assertEquals(listOf(false, true, true), answers)
    }

    @Test
    fun activityLauncherHandsTheResultToItsCallback() {
        val activity = open(Screen::class.java)
        var result: ActivityResult? = null
        activity.open(Intent("pick")) { result = it }
        shadowOf(activity).receiveResult(Intent("pick"), Activity.RESULT_OK, Intent("picked"))
        // RESULT_OK is -1, so the callback must see that code and the returned intent's action.
        assertEquals("-1 picked", "${result!!.resultCode} ${result!!.data!!.action}")
    }
}
