package com.renratia.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.activity.tasks.AnalyticsFragment
import com.renratia.activity.tasks.Error
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.activity.tasks.FragmentResult
import com.renratia.activity.tasks.LicenseFragment
import com.renratia.activity.tasks.OnFragmentResultListener
import com.yyxx.buin.activity.MyMainActivity

/**
 * The launcher. Asks for the permissions the app needs (a denial ends it), then runs the start-up tasks in turn
 * (licence, expansion files, analytics) and starts the game screen (with its ad layer) when the
 * last one completes.
 * An intent carrying RenraTiaGameActivity.ARGS_SKIP_INIT is passed to the tasks as it is.
 */
class RenraTiaMainActivity : FragmentActivity(), OnFragmentResultListener {
    private val tasks: List<() -> Fragment> = listOf(
        { LicenseFragment.newInstance() }, { ExpansionFragment.newInstance() }, { AnalyticsFragment.newInstance() })
    private var step = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logging.log(TAG, "onCreate()")
        TocaConfiguration.init(this)
        setContentView(R.layout.activity_main)
        val missing = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            ?.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }.orEmpty()
        if (missing.isEmpty()) {
            showTask()
        } else {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), PERMISSIONS_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSIONS_REQUEST) return
        // Without them the game screen would send the user back here: a denial ends the start.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            showTask()
        } else {
            Logging.logError(TAG, "Permissions denied: the game can't start")
            finish()
        }
    }

    override fun onFragmentComplete(result: FragmentResult) {
        Logging.log(TAG, "onFragmentComplete(${result.javaClass.simpleName}) for task $step")
        if (result is Error) {
            Logging.logError(TAG, "Start-up task failed: ${result.msg}")
            finish()
            return
        }
        if (++step < tasks.size) {
            showTask()
        } else {
            startActivity(Intent(this, MyMainActivity::class.java))
            finish()
        }
    }

    private fun showTask() {
        supportFragmentManager.beginTransaction().replace(R.id.task_container, tasks[step]()).commitAllowingStateLoss()
    }

    companion object {
        private val TAG = RenraTiaMainActivity::class.java.simpleName
        private const val PERMISSIONS_REQUEST = 1
    }
}
