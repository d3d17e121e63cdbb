/*
 * Robolectric tests drive the launcher activity through its start-up tasks and check whether it
 * hands over to MyMainActivity. Each test begins in setUp with AppHost.reset and
 * AppHost.grantPermissions. It then goes through launch, which creates the activity, runs an
 * optional hook, then starts and resumes it and calls AppHost.idle. Each test changes one
 * condition (a denied permission, a refused licence, an expansion file present or missing, or the
 * ARGS_SKIP_INIT extra). It reads the outcome from the next started activity, logs, the latest
 * dialog, a view or a field read by reflection.
 */
package com.renratia

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.widget.TextView
import com.google.android.vending.licensing.LicensingServer
import com.google.android.vending.licensing.Policy
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.activity.RenraTiaMainActivity
import com.renratia.activity.tasks.LicenseFragment
import com.renratia.plugin.Mixpanel
import com.renratia.utils.RemoteConfigManager
import com.yyxx.buin.activity.MyMainActivity
import io.fabric.sdk.android.Fabric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    @Before
    fun setUp() {
        AppHost.reset()
        AppHost.grantPermissions()
    }

    /** Creates the launcher; the test may change settings before the tasks run on start. */
    private fun launch(intent: Intent? = null, beforeTasks: () -> Unit = {}): ActivityController<RenraTiaMainActivity> {
        val controller = Robolectric.buildActivity(RenraTiaMainActivity::class.java, intent).create()
        // Runs between create and start, so settings changed here are in force when the tasks run;
        // refusedDialog uses the same slot by hand.
        beforeTasks()
        controller.start().resume().visible()
        AppHost.idle()
        return controller
    }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns from the queue, so a second
     * call on one launcher would see a later intent or null. Each test calls this at most once per
     * launcher, and a null intent or component gives false.
     */
    private fun startedGame(controller: ActivityController<RenraTiaMainActivity>): Boolean =
        shadowOf(controller.get()).nextStartedActivity?.component?.className == MyMainActivity::class.java.name

    @Test
    fun startUpRunsTheTasksAndReachesTheGameScreen() {
        val launcher = launch()
        assertTrue(startedGame(launcher))
        assertTrue(launcher.get().isFinishing)
        // analytics: crash reporting, and remote config with the shipped defaults
        assertTrue(Fabric.isInitialized())
        val configs = RemoteConfigManager.getInstance(AppHost.app).getRemoteConfigs()
        assertEquals(true, configs["crosspromo_enabled"])
        // The config holds this value as a Long, so an Int 3 would not equal it.
        assertEquals(3L, configs["sessions_before_rating"])
        // An unknown key yields an empty string rather than null.
        assertEquals("", RemoteConfigManager.getInstance(AppHost.app).getRemoteConfig("no_such_key"))

        val game = Robolectric.buildActivity(MyMainActivity::class.java).setup().get()
        assertEquals("Unity game (stand-in)", AppHost.screenText(game))
    }

    @Test
    fun licenceCheckAsksTheRefusingServerAndFollowsThePolicy() {
        val launcher = launch()
        // the server refused: RenraTiaPolicy took its answer and allows access, so the licence task
        // was allowed with the refusal as the reason and the start went on
        assertTrue(ShadowLog.getLogsForTag("RenraTiaPolicy").any { it.msg.startsWith("processServerResponse(${Policy.NOT_LICENSED},") })
        assertTrue(ShadowLog.getLogsForTag("LicenseFragment").any { it.msg == "licenseCheckerCallback.allow(${Policy.NOT_LICENSED})" })
        assertTrue(startedGame(launcher))
    }

    @Test
    fun deniedPermissionEndsTheStart() {
        // This is denied before launch, so the launcher has to request the permission, and the
        // test answers that request below.
        shadowOf(AppHost.app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val launcher = launch()
        // This echoes the launcher's own request code and permission list back with a denial, as
        // if the user had refused.
        val request = shadowOf(launcher.get()).lastRequestedPermission
        launcher.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        assertFalse(startedGame(launcher))
        assertTrue(launcher.get().isFinishing)
    }

    private fun refusedDialog(): Pair<RenraTiaMainActivity, AlertDialog> {
        // a policy that refuses: the callback gets dontAllow(NOT_LICENSED)
        val controller = Robolectric.buildActivity(RenraTiaMainActivity::class.java).create()
        // This is set after create and before start, so the licence task sees it.
        TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY = ""
        controller.start().resume()
        AppHost.idle()
        val fragment = LicenseFragment.newInstance()
        // commitNow attaches the fragment at once, so its callback can be used on the next line.
        controller.get().supportFragmentManager.beginTransaction().add(fragment, "licence").commitNow()
        // The refusal goes straight to the callback rather than through a licence check.
        fragment.mLicenseCheckerCallback.dontAllow(Policy.NOT_LICENSED, LicensingServer.check("com.renratia", "1", 0))
        AppHost.idle()
        // The cast throws if the latest dialog is null or is not an AlertDialog.
        return controller.get() to (ShadowDialog.getLatestDialog() as AlertDialog)
    }

    @Test
    fun unlicensedDialogBuyOpensTheStore() {
        val (activity, dialog) = refusedDialog()
        assertTrue(AppHost.screenText(activity).contains("Application not licensed"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        // generateSequence drains every started intent until the first null, because the store
        // intent need not be first in the queue.
        val intents = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(intents.any { it.data.toString() == "http://market.android.com/details?id=com.renratia" })
    }

    @Test
    fun unlicensedDialogQuitClosesTheApp() {
        val (activity, dialog) = refusedDialog()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHost.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun presentExpansionFileLetsTheStartGoOn() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The name follows the expansion-file pattern main.<versionCode>.<package>.obb under
        // Android/obb.
        val obb = File(Environment.getExternalStorageDirectory(), "Android/obb/com.renratia/main.1.com.renratia.obb")
        obb.parentFile!!.mkdirs()
        obb.writeText("zip")
        assertTrue(startedGame(launch { TocaConfiguration.USES_APK_EXPANSION = true }))
    }

    @Test
    fun missingExpansionFileIsDownloadedAndTheRefusingServerStopsIt() {
        val launcher = launch { TocaConfiguration.USES_APK_EXPANSION = true }
        // No file was written this time, so the download path runs instead of the game starting.
        assertFalse(startedGame(launcher))
        val state = launcher.get().findViewById<TextView>(R.id.downloadingTextView)
        assertEquals(AppHost.app.getString(R.string.state_failed_unlicensed), state.text.toString())
        assertTrue(launcher.get().isFinishing) // the failure ends the start
    }

    @Test
    fun skipInitSkipsAnalyticsButNotTheOtherTasks() {
        val intent = Intent(AppHost.app, RenraTiaMainActivity::class.java).putExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, true)
        val field = Mixpanel::class.java.getDeclaredField("mixpanelAPI").apply { isAccessible = true }
        // The field is cleared first so that a client left by an earlier test cannot pass the null
        // check. The plain launch that follows then shows that the field gets filled when the
        // extra is absent.
        field.set(Mixpanel, null)
        assertTrue(startedGame(launch(intent)))
        assertNull(field.get(Mixpanel))
        assertTrue(startedGame(launch()))
        assertNotNull(field.get(Mixpanel))
    }
}
