/*
 * Answers other apps' questions about this app's account, token, device, version and registration
 * state through content URIs under the package's LifeContentProvider authority. onCreate fills the
 * UriMatcher with seven paths. query turns the matched code into a one-row, one-column
 * MatrixCursor, built from the life preferences, the package info or a blocking registerInCloud
 * call. update stores a caller-supplied string for three of those paths. Any URI the matcher does
 * not know throws IllegalArgumentException.
 */
package com.renratia.life.world

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log

import com.renratia.Logging
import com.renratia.TocaConfiguration

import kotlinx.coroutines.runBlocking

class LifeContentProvider : ContentProvider() {

    companion object {
        private val TAG = LifeContentProvider::class.java.simpleName

        /**
         * Each path is paired with the code on the next line; UriMatcher.match returns these codes
         * to query and update, so they must stay distinct and differ from NO_MATCH (-1).
         */
        private const val ACCOUNTID_PATH = "apps"
        private const val ACCOUNTID_STATUS = 1
        private const val VERSION_PATH = "version"
        private const val VERSION_STATUS = 2
        private const val TOKEN_PATH = "token"
        private const val TOKEN_STATUS = 3
        private const val REDEEM_PATH = "redeem"
        private const val REDEEM_STATUS = 4
        private const val REGISTER_PATH = "register"
        private const val REGISTER_STATUS = 5
        private const val DEVICE_PATH = "device"
        private const val DEVICE_STATUS = 6
        private const val RESET_PATH = "reset"
        private const val RESET_STATUS = 7
    }

    /**
     * Lazy because context is only set once the provider is attached; package com.example gives
     * the authority com.example.LifeContentProvider.
     */
    private val authority by lazy {
        "${context?.packageName}.LifeContentProvider"
    }

    /**
     * Built with NO_MATCH as the root code, so a URI not added in onCreate matches -1 and reaches
     * the else branches.
     */
    private val matcher by lazy { UriMatcher(UriMatcher.NO_MATCH) }

    /**
     * Supplies the coroutine context that the register branch of query blocks on.
     */
    private val scope = StandaloneCoroutineScope()

    /**
     * Gives "" when the key was never written; update on the apps path is what fills it.
     */
    private fun accountId(): String? {
        return context.getLifePrefs().getString(LIFE_SERVER_ACCOUNTID_KEY, "")
    }

    /**
     * Used for the redeem path only when the device has not registered: GooglePlay gives "launch",
     * Kindle "simple" and any other platform "false".
     */
    private fun redeemStatus(): String {
        return when (context!!.getCurrentPlatform()) {
            TocaConfiguration.Platform.GooglePlay -> "launch"
            TocaConfiguration.Platform.Kindle -> "simple"
            else -> "false"
        }
    }

    private fun token(): String? {
            return context.getLifePrefs().getString(LIFE_SERVER_TOKEN_KEY, "")
    }

    /**
     * Any failure reading versionName is logged and yields "", so the version cursor still gets
     * its row.
     */
    private fun version(): String {
        var version = ""
        try {
            version =
                context!!.packageManager.getPackageInfo(context!!.packageName, 0).versionName
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get version")
        }
        return version
    }

    private fun worldVersion(): String {
        try {
            val ai: ApplicationInfo? = context?.packageManager?.getApplicationInfo(
                context!!.packageName, PackageManager.GET_META_DATA)
            if (ai != null) {
                return ai.metaData.getInt(LIFE_SERVER_WORLDVERSION_KEY).toString()
            }
            throw Exception("Failed to get ApplicationInfo")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get version from AndroidManifest: ${e.message}")
        }
        return ""
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    /**
     * Every URI, matched or not, gets the same single-item MIME type built from the authority.
     */
    override fun getType(uri: Uri): String =
        "vnd.android.cursor.item/vnd.$authority.item"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /**
     * Must run before query or update can match anything; returning true tells Android the
     * provider loaded.
     */
    override fun onCreate(): Boolean {
        matcher.addURI(authority, ACCOUNTID_PATH, ACCOUNTID_STATUS)
        matcher.addURI(authority, VERSION_PATH, VERSION_STATUS)
        matcher.addURI(authority, TOKEN_PATH, TOKEN_STATUS)
        matcher.addURI(authority, REDEEM_PATH, REDEEM_STATUS)
        matcher.addURI(authority, REGISTER_PATH, REGISTER_STATUS)
        matcher.addURI(authority, DEVICE_PATH, DEVICE_STATUS)
        matcher.addURI(authority, RESET_PATH, RESET_STATUS)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // Inside with, this is the integer code returned by the matcher.
        with(matcher.match(uri)) {
        when (this) {
            ACCOUNTID_STATUS -> {
                val cursor = MatrixCursor(arrayOf("accountid"))
                Logging.log(TAG, "ContentProvider URI match for accountid")
                cursor.newRow().add(accountId())
                return cursor
            }
            VERSION_STATUS -> {
                val cursor = MatrixCursor(arrayOf("version"))
                Logging.log(TAG, "ContentProvider URI match for version")
                cursor.newRow().add(version())
                return cursor
            }
            TOKEN_STATUS -> {
                val cursor = MatrixCursor(arrayOf("token"))
                Logging.log(TAG, "ContentProvider URI match for token")
                cursor.newRow().add(token())
                return cursor
            }
            REDEEM_STATUS -> {
                val cursor = MatrixCursor(arrayOf("redeem"))
                Logging.log(TAG, "ContentProvider URI match for redeem")
                // If we have already registered on our server for this device then we report "registered".
                // Otherwise the redeem status depends on the current platform
                if (context.getLifePrefs().getBoolean(LIFE_SERVER_HAS_REGISTERED, false)) {
                    cursor.newRow().add("registered")
                } else {
                    cursor.newRow().add(redeemStatus())
                }
                return cursor
            }
            REGISTER_STATUS -> {
                val cursor = MatrixCursor(arrayOf("register"))
                // Registers our identity to our server when queried. The returned row indicates the success (1)
                // or failure (0) of that registration.
                val token = context.getLifePrefs().getString(LIFE_SERVER_TOKEN_KEY, "")!!
                // runBlocking holds the caller's thread until registerInCloud returns, then its
                // Boolean becomes 1 or 0 in the row.
                val registered = runBlocking(scope.coroutineContext) {
                    registerInCloud(context, token)
                }
                cursor.newRow().add(if (registered) 1 else 0)
                return cursor
            }
            DEVICE_STATUS -> {
                val cursor = MatrixCursor(arrayOf("device"))
                Logging.log(TAG, "ContentProvider URI match for device")
                var obscuredDeviceID =
                    context.getLifePrefs().getString(LIFE_SERVER_DEVICEID, "")!!
                // The first device query generates the obscured ID and stores it, so later queries
                // return the same value until reset or an update replaces it.
                if (obscuredDeviceID.isEmpty()) {
                    obscuredDeviceID = obscureDeviceId(context!!)
                    context.getLifePrefs().edit().putString(LIFE_SERVER_DEVICEID, obscuredDeviceID).apply()
                    cursor.newRow().add(obscuredDeviceID)
                } else {
                    cursor.newRow().add(obscuredDeviceID)
                }


                return cursor
            }
            RESET_STATUS -> {
                val cursor = MatrixCursor(arrayOf("reset"))
                Logging.log(TAG, "ContentProvider URI match for reset")
                // In SharedPreferences, putString with null removes the key. After apply, reads
                // fall back to their "" or false defaults, so redeem answers from the platform
                // again and the next device query makes a new ID.
                val reset = context.getLifePrefs().edit()
                reset.putBoolean(LIFE_SERVER_HAS_REGISTERED, false)
                reset.putString(LIFE_SERVER_TOKEN_KEY, null)
                reset.putString(LIFE_SERVER_DEVICEID, null)
                reset.putString(LIFE_SERVER_ACCOUNTID_KEY, null)
                reset.putString(LIFE_SERVER_WORLDVERSION_KEY, null)
                reset.apply()
                cursor.newRow().add("Ok")
                return cursor
            }
            else -> throw IllegalArgumentException("Unsupported uri $uri")
        }
    }
}

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        with(matcher.match(uri)) {
            // The column name each branch picks must match the key the caller used in
            // ContentValues, and it mirrors the column that query returns for the same path.
            val column: String; val prefKey: String
            when (this) {
                ACCOUNTID_STATUS -> {
                    column = "accountid"; prefKey = LIFE_SERVER_ACCOUNTID_KEY
                }
                TOKEN_STATUS -> {
                    column = "token"; prefKey = LIFE_SERVER_TOKEN_KEY
                }
                DEVICE_STATUS -> {
                    column = "device"; prefKey = LIFE_SERVER_DEVICEID
                }
                else -> {
                    // No match
                    throw IllegalArgumentException("Unsupported uri $uri")
                }
            }
            // A missing, null or empty value changes nothing and reports 0 rows; a non-String
            // value makes the cast throw ClassCastException.
            val value = values?.get(column) as String? ?: ""
            if (value.isEmpty()) {
                return 0
            }
            // apply writes in the background, so a query right after may race the write; 1 is the
            // count of updated rows.
            context.getLifePrefs().edit().putString(prefKey, value).apply()
            return 1
        }
    }
}
