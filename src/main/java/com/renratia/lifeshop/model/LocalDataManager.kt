/*
 * Keeps the shop's local state in the app's life preferences and shares an auth token with other
 * installed apps whose content provider authority contains LifeContentProvider and whose package
 * has the same signing certificate. A token is looked up first in memory, then in prefs, then by
 * querying the first matching provider of each installed app; setAndPropagateToken pushes the
 * token and device id back out through those providers. The pack catalog is stored as timestamped
 * JSON and treated as gone once older than expiry, so the unseen-content flag and child-pack
 * unlocks, which read that catalog, see nothing after it lapses. Changing the shop environment
 * wipes the token, catalog, SKUs, seen data and scene data in one commit, while debug unlocks live
 * in separate keys and are kept. getInstance hands out one shared instance.
 */
package com.renratia.lifeshop.model

import android.app.Application
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.net.Uri
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.extensions.getSafeCursorString
import com.renratia.life.world.getLifePrefs
import com.renratia.life.world.obscureDeviceId
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logError
import com.renratia.lifeshop.utils.logWarning
import java.text.SimpleDateFormat
import java.util.Date

class LocalDataManager(private val app: Application) {

    /**
     * In-memory copy of the token; while it is null or blank, getToken goes back to prefs and
     * other apps on every call.
     */
    private var memToken: String? = null
    /**
     * Null until currentShopEnv reads prefs or updateShopEnv sets it; after that the prefs value
     * is not read again.
     */
    private var currentEnv: ShopMode? = null

    companion object {
        @Volatile
        private var INSTANCE: LocalDataManager? = null
        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each building one. The
         * Application passed on later calls is ignored.
         */
        fun getInstance(app: Application): LocalDataManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LocalDataManager(app).also { INSTANCE = it }
            }
        }

        // Propagation keys
        private const val CONTENT_PROVIDER_NAME = "LifeContentProvider"
        private const val KEY_TOKEN = "lifeserver_token"
        private const val KEY_DEVICEID = "lifeserver_device"

        private const val KEY_PRODUCTS = "com.renratia.LifeProductsKey"

        private const val KEY_PACKS = "com.renratia.LifePacksKey"
        private const val KEY_SKUS = "com.renratia.LifeSkusKey"
        private const val KEY_SEEN = "com.renratia.LifeSeenContent"
        private const val KEY_HASUNSEEN = "com.renratia.LifeHasUnseenContent"
        private const val KEY_SHOP_VERSION = "com.renratia.LifeVersionKey"


        private const val KEY_SCENES = "com.renratia.ScenesResponse.scenes"
        private const val KEY_CONTENT = "com.renratia.ScenesResponse.content"

        private const val KEY_DEBUG_SCENE = "com.renratia.ScenesResponse.debug.scenes"
        private const val KEY_DEBUG_CONTENT = "com.renratia.ScenesResponse.debug.content"

        private const val KEY_ENV = "com.renratia.Env"

        // LOGGING
        private val TAG = LocalDataManager::class.java.simpleName
        /**
         * Compared with a timestamp that dateformat keeps to whole seconds, so a saved catalog is
         * served for about 20 seconds.
         */
        const val expiry = 20000 // Milliseconds for time to reload lifepacks from local cache
        val dateformat = SimpleDateFormat("yyyy-MM-dd--HH:mm:ss")
    }

    /**
     * The fetched token is kept only in memToken, not written to prefs. When nothing is found it
     * is an empty string, which counts as blank, so the next call repeats the costly search.
     */
    fun getToken(): String {
        if (memToken.isNullOrBlank()) {
            memToken = getTokenFromLocalOrOtherApps()
            logDebug(javaClass.simpleName, "Cached token was null, will store the fetched token")
        }
        return memToken!!
    }

    /**
     * First checks locally, then checks other apps for token. I.e. a COSTLY operation
     */
    fun getTokenFromLocalOrOtherApps(): String {
        logDebug(javaClass.simpleName, "getToken()")

        // I. First check local token (Cheap)
        var prefs = app.applicationContext.getLifePrefs()
        val localToken: String = prefs?.getString(KEY_TOKEN, "") ?: ""
        if (localToken.length > 0) {
            // Local has value needed, just return
            prefs = app.applicationContext.getLifePrefs()
            return prefs?.getString(KEY_TOKEN, "") ?: ""
        } else {
            // Local does not have value. Check other apps for token

            // II. Then, check other life apps for a propagated token (Costly)
            try {
                // GET_PROVIDERS fills PackageInfo.providers; packages with no providers have null
                // there, and mapNotNull drops them.
                val packages: List<PackageInfo> =
                    app.applicationContext.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)

                val providers: List<Array<ProviderInfo>> =
                    packages.mapNotNull { pack -> pack.providers }

                // map runs for every app with providers, so all matching apps are queried even
                // after one has given a token. A failing query gives an empty string for that app
                // and does not stop the others.
                val tokensFromOtherApps =
                    providers.map { arr ->
                        logDebug(javaClass.simpleName, "Will check providerinfos for legit contentprovider..")
                        var token: String = ""
                        try {
                            // Only the first provider in an app that has a matching authority and
                            // passes the signature check is queried; no match gives an empty
                            // string through orEmpty.
                            token = arr
                                .firstOrNull { pr -> pr?.authority?.contains(CONTENT_PROVIDER_NAME) == true && isSignedLikeThisApp(pr) }
                                ?.let { firstMatching ->
                                    logDebug(javaClass.simpleName, "Fetching token from ${firstMatching.authority}")
                                    val cursor =
                                        app.applicationContext.contentResolver.query(
                                            Uri.parse("content://${firstMatching.authority}/token"),
                                            null,
                                            null,
                                            null,
                                            null
                                        )
                                    cursor.getSafeCursorString("")
                                }.orEmpty()
                        } catch (e: Exception) {
                            // Do nothing
                        }
                        token
                    }

                // if found non-empty token, return it, otherwise the failure below returns ""
                return tokensFromOtherApps.first { token -> token.isNotEmpty() }
            } catch (e: Exception) {
                // first throws NoSuchElementException when no app gave a non-empty token, and that
                // lands here along with package manager failures, so the caller gets an empty
                // string in both cases.
                logDebug(javaClass.simpleName, "getToken() -> Failed to get propagated token.")
                return "" // return empty
            }
        }
    }

    /**
     * commit writes synchronously, so the token is on disk when this returns; other apps are not
     * told.
     */
    fun setToken(token: String) {
        memToken = token // Cached in memory

        logDebug(javaClass.simpleName, "setToken()")
        app.getLifePrefs()?.let {
            it.edit().putString(KEY_TOKEN, token).commit()
        }
    }


    fun setAndPropagateToken(token: String) {
        memToken = token // Cached in memory
        logDebug(javaClass.simpleName, "setToken()")
        // An empty token also blanks the device id, so clearing the token clears both values in
        // every receiving provider.
        val deviceID = if (token.isNotEmpty()) app.applicationContext.obscureDeviceId() else ""
        app.applicationContext.getLifePrefs()?.let {
            it.edit().putString(KEY_TOKEN, token).commit()
        }
        // Propagate token to other apps

        val packages: List<PackageInfo> =
            app.applicationContext.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
        val providers: List<Array<ProviderInfo>> =
            packages.mapNotNull { pack -> pack.providers }

        // Unlike the read path, every matching provider in an app is updated, not just the first
        // one.
        providers.forEach { arr ->
            arr.filter { pr -> pr.authority?.contains(CONTENT_PROVIDER_NAME) == true && isSignedLikeThisApp(pr) }
                .forEach {
                    // The device update runs only if the token update did not throw; a failure is
                    // logged and the loop moves on to the next provider.
                    try {
                        val values = ContentValues(1)
                        values.put("token", token) // authkey
                        app.applicationContext.contentResolver.update(
                            Uri.parse("content://${it.authority}/token"), values, "",
                            arrayOf<String>() // length must equal the number of selection args i.e 0
                        )
                        val deviceValues = ContentValues(1)
                        deviceValues.put("device", deviceID)
                        app.applicationContext.contentResolver.update(
                            Uri.parse("content://${it.authority}/device"), deviceValues, "",
                            arrayOf<String>() // length must equal the number of selection args i.e 0
                        )
                    } catch (e: Exception) {
                        logError(javaClass.simpleName, "Failed to update token or deviceid for provider with authority: ${it.authority}, name: ${it.name}, package: ${it.packageName}: ${e.message}")
                    }
                }
        }
    }

    /**
     * checkSignatures returns SIGNATURE_MATCH only when both packages are signed with matching
     * certificates, and a provider without a package name is rejected, so differently signed apps
     * are neither read nor written.
     */
    private fun isSignedLikeThisApp(provider: ProviderInfo): Boolean {
        val otherPackage = provider.packageName ?: return false
        return app.applicationContext.packageManager.checkSignatures(
            app.applicationContext.packageName, otherPackage
        ) == PackageManager.SIGNATURE_MATCH
    }

    /**
     * Returns the stored device id, or derives it from a SHA1 hash of the android id and stores it.
     */
    fun obscureDeviceId(): String {
        // Once an id is stored, every later call returns it unchanged; the first derived value is
        // saved with apply, so the write happens asynchronously.
        val prefs = app.getLifePrefs()
        val stored: CharSequence? = prefs.getString(KEY_DEVICEID, "")
        if (!stored.isNullOrEmpty()) {
            return prefs.getString(KEY_DEVICEID, "")!!
        }
        // The companion's hash of the android id.
        val hex = app.obscureDeviceId()
        prefs.edit().putString(KEY_DEVICEID, hex).apply()
        return hex
    }

    // This knows the state of the local app
    fun redeemableApps(): Map<String, IAPState> {
        // Find all installed apps matched by packageName and check with check content provider if they have unlocked any new packs from this app
        // If so -> update iap state
        logDebug(TAG, "redeemableApps()")

        // Only these package names are probed; other installed apps are ignored.
        val bundleIds = standaloneBundleIds()
        logDebug(javaClass.simpleName, "redeemableApps() -> will check for bundle ids: $bundleIds")

        try {
            // Any failure while listing applications returns an empty map, the same result as when
            // none of the bundles is installed.
            var installedApps = app.applicationContext.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                .filter { bundleIds.contains(it.packageName) }
                .map { it.packageName }
            logDebug(javaClass.simpleName, "redeemableApps() -> found ${installedApps.size} installed apps")

            // If none installed, return
            if (installedApps.isEmpty()) {
                return emptyMap()
            }
            // Each installed bundle is mapped to a state from its provider's /redeem reply.
            // Example: "simple" gives redeemable, "registered" gives unlocked, and an empty reply
            // or a thrown query gives needsupdate.
            return installedApps.associateWith {
                try {
                    // a contentprovider on this package exists, means it is a redeemable app installed, update state
                    val res = app.applicationContext.contentResolver.query(
                        Uri.parse("content://${it}.LifeContentProvider/redeem"),
                        null, null, null, null
                    ).getSafeCursorString("")

                    when (res) {
                        // Values returned from the redeemable bundleids
                        "launch", "simple" -> IAPState.redeemable
                        "registered" -> IAPState.unlocked
                        else -> IAPState.needsupdate

                    }
                } catch (ex: Exception) {
                    // If the query throws an exception, the app needs updating to handle the content provider
                    IAPState.needsupdate
                }
            }
        } catch (e: Exception) {
            logDebug(javaClass.simpleName, "Exception thrown when getting app status for $bundleIds. Ex: ${e.message}. $e")
            return emptyMap()
        }
    }

    fun setLocalPacksData(data: LifeShopServerContent) {
        // Formatted with dateformat so getLocalPacksData can parse it back; each save restarts the
        // expiry window.
        val timestamp = dateformat.format(Date())
        val json = jsonparser.adapter(LocalPacksData::class.java).toJson(LocalPacksData(timestamp, data))
        app.getLifePrefs()?.edit()?.putString(KEY_PACKS, json)?.commit()
    }



    /**
     * @param ignoreExpiry If true, will return data regardless of whether prefs has expired
     */
    fun getLocalPacksData(ignoreExpiry: Boolean = false): LifeShopServerContent? {
        val json = app.getLifePrefs()?.getString(KEY_PACKS, "") ?: ""
        if (json.isEmpty()) {
            return null
        }
        // A null parse result is handled like having no stored data.
        val dt: LocalPacksData? = jsonparser.adapter(LocalPacksData::class.java).fromJson(json)

        if (dt != null && ignoreExpiry) {
            return dt.data
        } else if (dt != null) {
            // Example: for a catalog saved 25 seconds ago, stored time + 20000 ms is behind now,
            // so the key is cleared and null returned; one saved 10 seconds ago is returned.
            // ignoreExpiry skips both the check and the clearing.
            val dateFromPref = dateformat.parse(dt.date)
            val now = Date()

            // If stored time plus expiry is already behind now, clear data and return null, otherwise return data
            if (dateFromPref.time + expiry < now.time) {
                // After this, every caller that does not pass ignoreExpiry also gets null until
                // setLocalPacksData runs again.
                app.getLifePrefs()?.edit()?.putString(KEY_PACKS, null)?.apply()
                return null
            } else {
                return dt.data
            }
        } else {
            return null
        }

    }

    fun updateShopEnv(env: ShopMode) {
        // The reset runs only on a real change. On a fresh install the comparison is against
        // PRODUCTION, the fallback that currentShopEnv stores.
        if (currentShopEnv() == env) {
            return
        }
        currentEnv = env
        // Reset data
        app.getLifePrefs()?.let {
            // The cleared values and the new KEY_ENV land in one commit. The device id, required
            // version and debug unlock keys are not touched.
            with(it.edit()) {
                putString(KEY_TOKEN, "")
                putString(KEY_PACKS, "")
                putStringSet(KEY_SKUS, emptySet()) // Valid products for market
                // Clear seen data
                putStringSet(KEY_SEEN, emptySet())
                putBoolean(KEY_HASUNSEEN, false)

                putStringSet(KEY_SCENES, emptySet())
                putStringSet(KEY_CONTENT, emptySet())

                putString(KEY_ENV, env.toString())
                commit()
            }
        }
    }

    fun currentShopEnv(): ShopMode {

        // A missing or unknown stored name makes valueOf throw, and the catch stores and returns
        // PRODUCTION. Example: an empty string read from prefs gives PRODUCTION.
        try {
            if (currentEnv != null) {
                return currentEnv as ShopMode
            }
            val env = (app.getLifePrefs())?.getString(KEY_ENV, "") ?: ""
            currentEnv = ShopMode.valueOf(env)
            return currentEnv as ShopMode
        } catch (e: Exception) {
            app.getLifePrefs()?.edit()?.putString(KEY_ENV, ShopMode.PRODUCTION.toString())?.commit()
            currentEnv = ShopMode.PRODUCTION
            return currentEnv as ShopMode
        }
    }

    fun setRequiredVersion(version: Int) {
        app.getLifePrefs()?.edit()?.putInt(KEY_SHOP_VERSION, version)?.apply()
    }

    fun getRequiredVersion(): Int {
        // Returns 1 when nothing has been stored.
        return app.getLifePrefs()?.getInt(KEY_SHOP_VERSION, 1) ?: 1
    }


    fun getRegisteredSkus(): Set<String> {
        return app.getLifePrefs()?.getStringSet(KEY_SKUS, emptySet()) ?: emptySet()
    }

    fun storeRegisteredSkus(skus: Set<String>) {
        app.getLifePrefs()?.run {
            val current = getRegisteredSkus()
            // Because of the union, this only ever adds SKUs; the set is emptied only by
            // updateShopEnv. A new set object is written, so the one returned by prefs is not
            // modified.
            edit().putStringSet(KEY_SKUS, current.union(skus)).commit()
        }
    }

    fun resetLocalData() {
        app.getLifePrefs()?.run {
            // Both puts go through one editor, so the second apply writes the catalog and token
            // together.
            val prefs = edit()
            // Reset catalog
            prefs.putString(KEY_PACKS, "").apply()
            // Reset token
            prefs.putString(KEY_TOKEN, "").apply()
        }
    }

    fun unlockRedeemedChildpacksLocally(packageName: String) {
        // getLocalPacksData applies the expiry check, so once the catalog has lapsed this finds
        // nothing and only logs a warning.
        val data = getLocalPacksData()
        val gameBundle = packIdsForStandalone(packageName)
        if (data == null) {
            logWarning(javaClass.simpleName, "No packs found to update")
        } else {
            // Packs are changed in place and the whole catalog is saved again, which also gives it
            // a new timestamp.
            data.packs?.filter { gameBundle.contains(it.packId) }?.forEach {
                it.state = IAPState.unlocked
            }
            setLocalPacksData(data)
        }
    }

    fun evaluateUnseenShopContent() {
        app.applicationContext.getLifePrefs()?.let { prefs ->
            val seenPacks = prefs.getStringSet(KEY_SEEN, emptySet()) ?: emptySet()
            // Set to true when any pack id is missing from the seen set; an empty or expired
            // catalog leaves it false and so clears the flag.
            var found = false
            val data = getLocalPacksData()
            // Return all pack ids
            val packNames = data?.packs?.map { pack -> pack.packId } ?: emptyList()

            with(prefs.edit()) {
                if (!packNames.isNullOrEmpty()) {
                    // Check for pack ids that are not contained in the seenList
                    packNames.forEach { packname ->
                        if (!seenPacks.contains(packname)) {
                            found = true
                        }
                    }
                }
                putBoolean(KEY_HASUNSEEN, found).apply()
            }
        }
    }

    fun resetUnseenShopContent() {

        app.applicationContext.getLifePrefs()?.let { prefs ->
            val data = getLocalPacksData()

            // Returns all pack ids
            val packNames = data?.packs?.map { pack -> pack.packId } ?: emptyList()
            val seenPacks = prefs.getStringSet(KEY_SEEN, emptySet()) ?: emptySet()

            // All items which were added to list before filtering on seen items = new ones
            val newItemsSeenSet = packNames
                .filter { !seenPacks.contains(it) }
                .union(seenPacks)

            // The new seen set is every current pack id plus every id seen before. Example: seen
            // {a} and packs [a, b] give {b} ∪ {a} = {a, b}. Ids stay in the set even after the
            // catalog stops listing them.
            with(prefs.edit()) {
                putStringSet(KEY_SEEN, newItemsSeenSet).apply()
                putBoolean(KEY_HASUNSEEN, false).apply()
            }
        }
    }

    /**
     * Reads only the stored flag and does not look at the catalog itself.
     */
    fun hasUnseenContent(): Boolean {
        return app.applicationContext.getLifePrefs()?.getBoolean(KEY_HASUNSEEN, false) ?: false
    }

    // Unlocked scenes
    fun setUnlockedScenes(scenes: ScenesResponse) {
        logDebug(javaClass.simpleName, "setUnlockedScenes($scenes)")
        app.applicationContext.getLifePrefs()?.let {
            with(it.edit()) {
                // Both sets are replaced; duplicate entries collapse, and list order is lost
                // because prefs store sets.
                putStringSet(KEY_SCENES, scenes.scenes.toSet())
                putStringSet(KEY_CONTENT, scenes.content.toSet())
                commit()
            }
        }
    }

    fun appendUnlockedScenes(scenes: ScenesResponse) {
        logDebug(javaClass.simpleName, "appendUnlockedScenes($scenes)")
        app.applicationContext.getLifePrefs()?.let {
            with(it.edit()) {

                // The old sets are read before the commit, so the stored result is their union
                // with the new lists.
                val old = getUnlockedScenes()
                putStringSet(KEY_SCENES, old.scenes.union(scenes.scenes).toSet())
                putStringSet(KEY_CONTENT, old.content.union(scenes.content).toSet())
                commit()
            }
        }
    }

    fun getUnlockedScenes(): ScenesResponse {
        val prefs = app.applicationContext.getLifePrefs()
        val scenes =
            prefs.getStringSet(KEY_SCENES, emptySet())!!.toList()
        val content = prefs.getStringSet(KEY_CONTENT, emptySet())!!.toList()
        logDebug(javaClass.simpleName, "getUnlockedScenes() -> scenes: $scenes, content: $content")
        return ScenesResponse(scenes, content)
    }


    //region _DebugHooks_
    fun addDebugUnlocks(data: ScenesResponse) {
        app.applicationContext.getLifePrefs()?.let {
            with(it) {
                // Scenes and content go into separate keys through separate apply calls, and an
                // empty input list leaves its key unchanged.
                if (data.scenes.isNotEmpty()) {
                    // Copy, the set returned by the prefs must not be modified
                    val scenes = (getStringSet(KEY_DEBUG_SCENE, emptySet()) ?: emptySet()).toMutableSet()
                    scenes.addAll(data.scenes)
                    edit().putStringSet(KEY_DEBUG_SCENE, scenes).apply()
                }
                if (data.content.isNotEmpty()) {
                    val content = (getStringSet(KEY_DEBUG_CONTENT, emptySet()) ?: emptySet()).toMutableSet()
                    content.addAll(data.content)
                    edit().putStringSet(KEY_DEBUG_CONTENT, content).apply()
                }
            }
        }
    }

    fun removeDebugUnlocks(data: ScenesResponse) {
        app.applicationContext.getLifePrefs()?.let {
            with(it) {
                if (data.scenes.isNotEmpty()) {
                    val scenes = (getStringSet(KEY_DEBUG_SCENE, emptySet()) ?: emptySet()).toMutableSet()
                    // Removing an id that was never added changes nothing.
                    data.scenes.forEach { s -> scenes.remove(s) }
                    edit().putStringSet(KEY_DEBUG_SCENE, scenes).apply()
                }
                if (data.content.isNotEmpty()) {
                    val content = (getStringSet(KEY_DEBUG_CONTENT, emptySet()) ?: emptySet()).toMutableSet()
                    data.content.forEach { c -> content.remove(c) }
                    edit().putStringSet(KEY_DEBUG_CONTENT, content).apply()
                }
            }
        }
    }

    /**
     * Debug unlocks are kept apart from the sets read by getUnlockedScenes, and only the debug
     * sets are returned here.
     */
    fun getDebugUnlocks(): ScenesResponse {
        val prefs = app.applicationContext.getLifePrefs()
        val scenes = prefs.getStringSet(KEY_DEBUG_SCENE, emptySet())
            ?.toList() ?: emptyList<String>()
        val content = prefs.getStringSet(KEY_DEBUG_CONTENT, emptySet())
            ?.toList() ?: emptyList<String>()

        return ScenesResponse(scenes, content)
    }

    //endregion
}
