/*
 * Shows a download screen while an APK expansion file is fetched, and reports to the hosting
 * activity once the file is present or the fetch fails. onAttach requires the activity to be an
 * OnFragmentResultListener. onActivityCreated looks for the file under the external storage obb
 * folder and, if it is missing, starts the downloader service with a notification PendingIntent
 * that reopens the same activity. The service then drives onDownloadStateChanged and
 * onDownloadProgress through a client stub, which onResume connects and onPause disconnects.
 * Success reaches the listener as ExpansionComplete and failure as Error.
 */
package com.renratia.activity.tasks

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Environment
import android.os.Messenger
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.vending.expansion.downloader.DownloadProgressInfo
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller
import com.google.android.vending.expansion.downloader.Helpers
import com.google.android.vending.expansion.downloader.IDownloaderClient
import com.google.android.vending.expansion.downloader.IStub
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.licensing.RenraTiaDownloaderService
import com.renratia.view.TBProgressBar

import java.io.File

import kotterknife.bindView

class ExpansionFragment : Fragment(), IDownloaderClient {

	private val tag = this::class.java.simpleName
	/**
	 * Set in onAttach and cleared in onDetach; onComplete and onError use safe calls, so results
	 * that arrive while detached are dropped.
	 */
	private var mListener: OnFragmentResultListener? = null
	/**
	 * Turns the service's messages into the IDownloaderClient calls below; onServiceConnected
	 * hands its messenger to the service.
	 */
	private var mDownloaderClientStub: IStub? = null
	/**
	 * Placed between the external storage root and the package name to form the folder that
	 * expansionFileExists searches.
	 */
	private val EXP_PATH = "/Android/obb/"

	private val downloadingTextView: TextView by bindView(R.id.downloadingTextView)
	private val downloadingProgress: TBProgressBar by bindView(R.id.downloadingProgress)

	companion object {
		val TAG = ExpansionFragment::class.java.simpleName

		// The arguments bundle stays empty, and nothing here reads arguments.
		fun newInstance(): ExpansionFragment {
			val args = Bundle()

			val fragment = ExpansionFragment()
			fragment.arguments = args
			return fragment
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.downloader, container, false)
	}

	override fun onAttach(context: Context) {
		Logging.log(tag, "onAttache()")
		super.onAttach(context)

		// Throwing makes a host without the listener fail at attach time instead of quietly losing
		// results.
		if (context is OnFragmentResultListener) {
			Logging.log(tag, "Adding context as OnFragmentResultListener")
			mListener = context
		} else {
			throw RuntimeException(context.toString() + " must implement OnFragmentResultListener")
		}
	}

	override fun onDetach() {
		Logging.log(tag, "onDetach()")
		super.onDetach()

		mListener = null
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		Logging.log(tag, "onActivityCreated")

		super.onActivityCreated(savedInstanceState)

		// The download path runs only when expansion files are enabled and the file for the
		// current versionCode is absent.
		if (TocaConfiguration.USES_APK_EXPANSION && !expansionFileExists()) {
			try {

				// A font failure is only logged, so the download still goes ahead with the default
				// typeface.
				val customFont = Typeface.createFromAsset(activity!!.assets, "fonts/vag_rounded_bold.ttf")
				downloadingTextView.typeface = customFont
				downloadingTextView.paint.flags = downloadingTextView.paint.flags or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG
				downloadingTextView.paint.isAntiAlias = true
			} catch (rex: RuntimeException) {
				Logging.logErrorWithException(tag, "Failed to load custom font", rex)
			}

			try {
				val launchIntent = activity!!.intent
				// Reopens this same activity class with the launch intent's action and categories;
				// CLEAR_TOP brings an existing instance forward instead of stacking another.
				val intentToLaunchThisActivityFromNotification = Intent(activity, activity!!::class.java)

				intentToLaunchThisActivityFromNotification.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
				intentToLaunchThisActivityFromNotification.action = launchIntent.action

				val categories = launchIntent.categories
                categories?.forEach {
                    intentToLaunchThisActivityFromNotification.addCategory(it)
                }

				// With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent
				// keeps its identity but gets this intent's extras.
				val pendingIntent = PendingIntent.getActivity(activity, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT)

				// A nonzero result means the service had to start a download. Only then is the
				// client stub created, so onResume, onPause and onServiceConnected do nothing when
				// no download runs; with none needed, the task completes.
				if (0 != DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pendingIntent, RenraTiaDownloaderService::class.java)) {
					mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, RenraTiaDownloaderService::class.java)

				} else {
					onComplete()
				}
			} catch (nnfe: PackageManager.NameNotFoundException) {
				Logging.logErrorWithException(tag, "Name not found exception while launching intent for download", nnfe)
			}

		} else {
			Logging.log(tag, "ExpansionFragment should not check for expansion file, removing ExpansionFragment")
			onComplete()
		}
	}

	private fun expansionFileExists():Boolean {
		var exists = false
		// Without mounted external storage the file counts as missing, so onActivityCreated goes
		// on to start the download service.
		if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {

			if(activity == null){
				return false
			}

			val defaultFilePath = Environment.getExternalStorageDirectory().toString() + EXP_PATH + activity!!.packageName
			val expansionFilePath = File(defaultFilePath)

			try {
				// Passing true asks for the main expansion file name, built from the installed
				// versionCode, so a new version looks for a new file.
				val fileToLookFor  = Helpers.getExpansionAPKFileName(activity, true, activity!!.packageManager.getPackageInfo(activity!!.packageName, 0).versionCode)
				val expansionFile = File(expansionFilePath, fileToLookFor)

				exists = expansionFile.exists()
			} catch (e:Exception){
				Logging.logErrorWithException(tag, "Exception while looking for expansion file", e)
			}
		}

		return exists
	}

	override fun onDownloadStateChanged(newState: Int) {
		Logging.log(tag, "onDownloadStateChanged($newState)")

		if (activity != null) {
			// The label is updated only while attached, but the state below is handled either way.
			downloadingTextView.setText(Helpers.getDownloaderStringResourceIDFromState(newState))
		}

		// A completed download completes the task and the failed states end it with an error;
		// every other state is just logged.
		when (newState) {
			IDownloaderClient.STATE_IDLE, IDownloaderClient.STATE_CONNECTING -> Logging.log(tag, "STATE_IDLE")
			IDownloaderClient.STATE_FETCHING_URL -> Logging.log(tag, "STATE_FETCHING_URL")
			IDownloaderClient.STATE_DOWNLOADING -> Logging.log(tag, "STATE_DOWNLOADING")
			IDownloaderClient.STATE_COMPLETED -> {
				Logging.log(tag, "STATE_COMPLETED")
				// Sets the bar to full, because the last progress report may have stopped short of
				// 100.
				downloadingProgress.setProgress(100)
				onComplete()
			}

			IDownloaderClient.STATE_PAUSED_BY_REQUEST -> Logging.log(tag, "STATE_PAUSED_BY_REQUEST")
			IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION -> Logging.log(tag, "STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION")
			IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION -> Logging.log(tag, "STATE_PAUSED_NEED_CELLULAR_PERMISSION")
			IDownloaderClient.STATE_PAUSED_ROAMING -> Logging.log(tag, "STATE_PAUSED_ROAMING")
			IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE -> Logging.log(tag, "STATE_PAUSED_SDCARD_UNAVAILABLE")

			IDownloaderClient.STATE_FAILED_UNLICENSED -> onError("STATE_FAILED_UNLICENSED")
			IDownloaderClient.STATE_FAILED_FETCHING_URL -> onError("STATE_FAILED_FETCHING_URL")
			IDownloaderClient.STATE_FAILED_CANCELED -> onError("STATE_FAILED_CANCELED")
			IDownloaderClient.STATE_FAILED -> onError("STATE_FAILED")
		}
	}

	override fun onDownloadProgress(progress: DownloadProgressInfo) {
		// Converting to Float keeps the fraction; for example, 250 of 1000 bytes gives 0.25, and
		// the bar is set to 25.
		val ratio = progress.mOverallProgress.toFloat() / progress.mOverallTotal
		downloadingProgress.setProgress((ratio * 100.0f).toInt())
	}

	override fun onPause() {
		Logging.log(tag, "onPause()")
		// Paired with connect in onResume, so the stub is bound to the service only while the
		// fragment is resumed.
		mDownloaderClientStub?.disconnect(activity)

		super.onPause()

	}

	override fun onResume() {
		Logging.log(tag, "onResume()")
		mDownloaderClientStub?.connect(activity)

		super.onResume()
	}

	override fun onServiceConnected(messenger: Messenger) {
		Logging.log(tag, "onServiceConnected")
		if (mDownloaderClientStub != null) {
			// Registers the stub's messenger with the service proxy, which then sends state and
			// progress updates to this fragment.
			DownloaderServiceMarshaller.CreateProxy(messenger).onClientUpdated(mDownloaderClientStub!!.messenger)
		}
	}

    private fun onComplete() {
		// The activity decides what comes next; this fragment does not remove itself.
		mListener?.onFragmentComplete(ExpansionComplete())
	}

	private fun onError(state: String) {
		Logging.log(tag, state)
		// The failed state's name is both logged and passed to the activity inside the Error
		// result.
		mListener?.onFragmentComplete(Error(state))
	}
}
