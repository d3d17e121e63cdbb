/*
 * Keeps life-server state in the private "lifeserver" shared preferences: the chosen platform, the
 * server token and a hashed device id. requestToken resolves a token in order: the locally stored
 * one, then one read from the token content provider of another installed app signed with the same
 * certificate, then a new account created on the server. A token from the server is stored and
 * then pushed to those same-signed providers by setTokenWithContext. registerInCloud needs a
 * non-empty token, so requestToken is called first, and it fetches a fresh token when registration
 * fails.
 */
package com.renratia.life.world

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.Settings
import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.Success
import com.renratia.utils.ResourceUtil
import java.security.MessageDigest

const val TAG = "com.renratia.life.API"

/**
 * Prefs key that keeps the platform picked on first run so later calls skip TocaConfiguration.
 */
const val PREFS_PLATFORM_KEY = "life_platform"
const val LIFE_SERVER_PREFS = "lifeserver"
const val LIFE_SERVER_TOKEN_KEY = "lifeserver_token"
/**
 * Used by getLifeBaseUrl as a resource name, not as a prefs key.
 */
const val LIFE_SERVER_URL_KEY = "lifeserver_url"
const val LIFE_SERVER_ACCOUNTID_KEY = "lifeserver_accountid"
const val LIFE_SERVER_WORLDVERSION_KEY = "com.renratia.world.version"
const val LIFE_SERVER_HAS_REGISTERED = "lifeserver_hasregistered_on_server"
const val LIFE_SERVER_DEVICEID = "lifeserver_device"
/** The system property that points the life server clients at another server than the configured one. */
const val LIFE_SERVER_URL_SETTING = "lifeserver.url"

/**
 * Returns the stored platform; when none is stored or the stored text is not an enum name (valueOf
 * throws, logged at 35), it initialises TocaConfiguration and saves that platform, so the next
 * call returns it from prefs.
 */
fun getCurrentPlatform(context: Context): TocaConfiguration.Platform {
    if (getLifePrefs(context).getString(PREFS_PLATFORM_KEY, "")!!.isNotEmpty()) {
        try {
            return TocaConfiguration.Platform.valueOf(getLifePrefs(context).getString(PREFS_PLATFORM_KEY, "")!!)
        } catch (e: Exception) {
            log(TAG, "Failed to parse platform")
        }
    }

    //No prefs, use default
    TocaConfiguration.init(context)
    val platform = TocaConfiguration.platform
    getLifePrefs(context).edit().putString(PREFS_PLATFORM_KEY, platform.toString()).apply()
    return platform
}

/**
 * The extension compiles to the same JVM signature as the top-level getCurrentPlatform(Context),
 * so it needs its own JVM name to compile.
 */
@JvmName("currentPlatformOf")
fun Context.getCurrentPlatform(): TocaConfiguration.Platform = getCurrentPlatform(this)

fun getLifeBaseUrl(context: Context): String = ResourceUtil.getResourceString(context, LIFE_SERVER_URL_KEY)

/**
 * A null context throws instead of returning, so callers holding a nullable Context get an
 * exception, not null.
 */
fun getLifePrefs(context: Context?): SharedPreferences {
    return context?.getSharedPreferences(
        LIFE_SERVER_PREFS,
        Context.MODE_PRIVATE
    ) ?: throw Exception("Failed to get life shared preferences")
}

@JvmName("lifePrefsOf")
fun Context?.getLifePrefs(): SharedPreferences = getLifePrefs(this)

/**
 * A non-empty stored id is returned as is; otherwise the id is the lowercase hex SHA-1 of
 * ANDROID_ID.
 */
fun obscureDeviceId(context: Context): String {
    //First try storage
    if (getLifePrefs(context).getString(LIFE_SERVER_DEVICEID, "")!!.isNotEmpty()) {
        return getLifePrefs(context).getString(LIFE_SERVER_DEVICEID, "")!!
    }

    //No storage, collect hashed id
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    val digester = MessageDigest.getInstance("SHA1")
    digester.reset()
    digester.update(androidId.toByteArray())
    val digest = digester.digest()
    var hashString = ""
    // Each byte, read as 0 to 255, is offset by 256 before hex conversion and the leading digit is
    // dropped. For byte 10 this is 266, then "10a", then "0a".
    for(c in digest){hashString += (((c.toInt() and 0xff)+256).toString(16)).substring(1)}
    // SHA-1 gives 20 bytes, so the result is 40 hex characters.
    return hashString
}

@JvmName("obscuredDeviceIdOf")
fun Context.obscureDeviceId(): String = obscureDeviceId(this)

/**
 * checkSignatures returns SIGNATURE_MATCH only when both packages are installed and share signing
 * certificates; a null name or an unknown package gives false.
 */
private fun isSameSigner(context: Context, packageName: String?): Boolean {
    return packageName != null &&
        context.packageManager.checkSignatures(context.packageName, packageName) == PackageManager.SIGNATURE_MATCH
}

/**
 * Reads column 0 of the first row as an int, where 1 means true and any other value false; a null
 * or empty cursor gives def. The cursor is closed here.
 */
private fun getBooleanValue(cursor: Cursor?, def: Boolean): Boolean {
    var value = def
    if (cursor != null) {
        if (cursor.moveToFirst()) {
            value = cursor.getInt(0) == 1
        }
        cursor.close()
    }
    return value
}

/**
 * Same pattern as getBooleanValue but for a string: column 0 of the first row, or def when the
 * cursor is null or empty.
 */
private fun getStringValue(cursor: Cursor?, def: String): String {
    var value = def
    if (cursor != null) {
        if (cursor.moveToFirst()) {
            value = cursor.getString(0)
        }
        cursor.close()
    }
    return value
}

/**
 * Returns true only when the server registration succeeds, possibly on the single retry.
 */
suspend fun registerInCloud(
    context: Context?,
    token: String,
    bundleId: String = context?.packageName ?: "",
    retryOnUnauthorized: Boolean = false
): Boolean {
    if (context == null) {
        log(TAG, "Cannot register in cloud because context is null.")
        return false
    }
    if (token.isEmpty()) {
        log(TAG, "Failed to login to service. Have no token, aborting request.")
        return false
    }
    val repository = LifeRepository(context)

    val result = repository.registerStandalone(token, bundleId)
    log(TAG, "Standalone register app for " + bundleId + ", result: " + result.toString())

    // A failed registration forces a fresh server token; with retryOnUnauthorized it registers once
    // more with that token, else this call returns false.
    if (result is Success) return true
    val freshToken = requestToken(context = context, forceRefresh = true)
    // The nested call uses the default retryOnUnauthorized of false, so there is at most one
    // retry; an empty fresh token makes it return false at the token check.
    return retryOnUnauthorized && registerInCloud(context, freshToken, bundleId)
}

// Returns the stored token or one found in another life app; with forceRefresh, or when none is found, asks the server for a new one.
suspend fun requestToken(context: Context, forceRefresh: Boolean = false): String {
    log(TAG, "requestToken(context, $forceRefresh)")

    if (!forceRefresh) {
        log(TAG, "requestToken() -> Looking for token in private storage")
        if (getLifePrefs(context).getString(LIFE_SERVER_TOKEN_KEY, "")!!.isNotEmpty()) {
            //We have a stored token
            return getLifePrefs(context).getString(LIFE_SERVER_TOKEN_KEY, "")!!
        }

        //Check if other life app have a token.
        log(TAG, "requestToken() -> Looking for token in other life apps")
        // map is eager, so every package that has providers is checked and queried before find
        // keeps the first non-empty token; packages A (no match), B ("x"), C ("y") give ["", "x",
        // "y"] and so "x".
        val existingToken = context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
            .mapNotNull {
                it.providers
            }
            .map { providers ->
                log(TAG, "Will check providerinfos for legit contentprovider..")
                try {
                    // first throws when a package has no same-signed provider whose authority
                    // contains the bridge name; the catch turns that, and any query failure, into
                    // "".
                    val providerInfo = providers?.first { provider ->
                        provider?.authority?.contains(WorldNativeBridge.CONTENT_PROVIDER_NAME) == true &&
                            isSameSigner(context, provider.packageName)
                    }
                    log(TAG, "Fetching token from ${providerInfo?.authority}")
                    getStringValue(
                        context.contentResolver?.query(
                            Uri.parse("content://" + providerInfo?.authority + "/token"),
                            null,
                            null,
                            null,
                            null
                        ), ""
                    )
                } catch (e: Exception) {
                    ""
                }
            }.find {
                it.isNotEmpty()
            }?.also {
                // Copying the found token into this app's prefs lets the next call return it from
                // the stored-token check.
                getLifePrefs(context)
                    .edit()
                    .putString(LIFE_SERVER_TOKEN_KEY, it)
                    .apply()
            }

        if (!existingToken.isNullOrEmpty()) {
            return existingToken
        } else {
            log(TAG,"requestToken() -> No token found locally, will request token from server.")
        }
    }

    // Request token from server.
    val repository = LifeRepository(context)
    // Creates an account named "Default" with empty email and password, tied only to the hashed
    // device id.
    val result = repository.createAccount(
        name = "Default",
        email = "",
        password = "",
        // The hashed device id is sent as the device id.
        deviceId = obscureDeviceId(context)
    )

    return if (result is Success) {
        result.data.token.also {
            log(TAG,"requestToken() -> Did get token from server, will store it.")

            getLifePrefs(context)
                .edit()
                .putString(LIFE_SERVER_TOKEN_KEY, it)
                .apply()

            // Pushes the new token to the other same-signed apps so their next lookup finds it.
            setTokenWithContext(it, context)
        }
    } else {
        // Any result other than Success, logged or not, returns "", which registerInCloud treats
        // as no token.
        if (result is Failure) {
            log(TAG, "requestToken() -> Failure while fetching token from server. ${result.exception.message}")
        }
        ""
    }
}

/**
 * Stores the token locally, then writes it to every installed same-signed provider whose authority
 * contains the bridge name.
 */
fun setTokenWithContext(token: String, context: Context) {
    getLifePrefs(context)
        .edit()
        .putString(LIFE_SERVER_TOKEN_KEY, token)
        .apply()

    context.packageManager
        .getInstalledPackages(PackageManager.GET_PROVIDERS)
        .mapNotNull { it.providers }
        .forEach { packageProviders ->

            packageProviders
                .filter { providerInfo ->
                    providerInfo.authority?.contains(WorldNativeBridge.CONTENT_PROVIDER_NAME) == true &&
                        isSameSigner(context, providerInfo.packageName)
                }
                .forEach { providerInfo ->

                    try {
                        log(
                            WorldNativeBridge.TAG,
                            "Propagating token to provider " +
                                "Auth: ${providerInfo.authority}, " +
                                "Name: ${providerInfo.name}, " +
                                "Package: ${providerInfo.packageName}"
                        )
                        val values = ContentValues(1).apply {
                            put("token", token)
                        }
                        context.contentResolver.update(
                            Uri.parse("content://${providerInfo.authority}/token"),
                            values,
                            "",
                            emptyArray()
                        )
                    } catch (e: Exception) {
                        Logging.logError(
                            WorldNativeBridge.TAG,
                            "Failed to update token for provider with " +
                                "authority: ${providerInfo.authority}, " +
                                "name: ${providerInfo.name}, " +
                                "package: ${providerInfo.packageName}: ${e.message}"
                        )
                    }
                }
        }
}
