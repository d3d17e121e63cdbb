/*
 * Robolectric tests for the app's companion content provider, token requests, cloud registration,
 * the standalone redeem activity and the world bridge, all run against a LifeServer that setUp
 * starts for each test. The server gets an empty catalog, one pack with one scene, and that pack
 * linked to the com.renratia package for standalone unlocking. Tests read the provider through the
 * query helper and check the prefs of AppHost.app, which AppHost.reset sets back before every
 * test. The PlatformSetting shadow lets a test switch the platform string, and tearDown clears it
 * again because it is static.
 */
package com.renratia

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import com.renratia.life.world.StandaloneRedeemActivity
import com.renratia.life.world.WorldNativeBridge
import com.renratia.life.world.getLifePrefs
import com.renratia.life.world.obscureDeviceId
import com.renratia.life.world.registerInCloud
import com.renratia.life.world.requestToken
import com.renratia.standin.LifeServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * PlatformSetting is installed as the Resources shadow for every test here, so R.string.platform
 * answers PlatformSetting.value whenever that value is set.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlatformSetting::class])
class CompanionTest {
    /**
     * The catalog has empty map, categories and packs arrays, because none of these tests reads
     * catalog content.
     */
    private val catalog = """{"map":[],"categories":[],"packs":[]}"""
    /**
     * Assigned fresh in setUp for each test; serverDownGivesNoToken stops it to simulate an
     * unreachable server.
     */
    private lateinit var server: LifeServer
    /**
     * This is the authority of this app's own provider; query and the update calls append one path
     * segment such as token, apps or redeem.
     */
    private val provider = "content://com.renratia.LifeContentProvider"
    /**
     * A getter, not a stored value, so every use reads the prefs of the app as it stands after
     * AppHost.reset.
     */
    private val prefs get() = AppHost.app.getLifePrefs()

    @Before
    fun setUp() {
        // The reset comes before the server is built, so each test starts from AppHost's reset
        // state rather than from what an earlier test stored.
        AppHost.reset()
        // Scene town.square belongs to pack.town, and package com.renratia unlocks that pack. The
        // register test finds this scene through /scenes.
        server = AppHost.lifeServer(catalog, packScenes = mapOf("pack.town" to listOf("town.square")),
            standalonePacks = mapOf("com.renratia" to listOf("pack.town")))
    }

    @After
    fun tearDown() {
        // The value lives in a companion object and outlives the test, so without this reset the
        // override of the Kindle test would leak into later tests.
        PlatformSetting.value = null
    }

    /**
     * The helper fails the test through !! if no cursor comes back, and it closes the cursor with
     * use. It returns the first column of the first row as a string. An unknown path throws from
     * inside the call.
     */
    private fun query(path: String): String? =
        AppHost.app.contentResolver.query(Uri.parse("$provider/$path"), null, null, null, null)!!.use {
            it.moveToFirst()
            it.getString(0)
        }

    @Test
    fun providerAnswersEachPathFromStoredAndEmptyData() {
        // With nothing stored, the token and apps paths answer an empty string, and redeem answers
        // launch.
        assertEquals("", query("token"))
        assertEquals("", query("apps"))
        assertEquals("launch", query("redeem"))          // GooglePlay, not registered yet
        assertEquals("1.0", query("version"))
        val device = query("device")
        // The expected device answer is the lowercase hex SHA-1 of the android id string. Each
        // byte formats to two hex digits, so the result is 40 characters.
        val sha1 = java.security.MessageDigest.getInstance("SHA1").digest("a1b2c3d4e5f60789".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sha1, device)   // the android id's full SHA-1

        // One ContentValues carries both keys. The token path stores the token value and the apps
        // path stores accountid, as the two reads below show.
        val values = ContentValues().apply { put("token", "t-1"); put("accountid", "acc-1") }
        // An accepted update reports a count of 1.
        assertEquals(1, AppHost.app.contentResolver.update(Uri.parse("$provider/token"), values, null, null))
        assertEquals(1, AppHost.app.contentResolver.update(Uri.parse("$provider/apps"), values, null, null))
        assertEquals("t-1", query("token"))
        assertEquals("acc-1", query("apps"))
        // The redeem answer follows this prefs flag: true gives registered, false gives launch.
        prefs.edit().putBoolean("lifeserver_hasregistered_on_server", true).apply()
        assertEquals("registered", query("redeem"))

        // Reset answers Ok and clears both the stored token and the registration flag, as the next
        // two reads show.
        assertEquals("Ok", query("reset"))
        assertEquals("", query("token"))
        assertEquals("launch", query("redeem"))
    }

    @Test
    fun providerRefusesUnknownPathsAndEmptyUpdates() {
        // An empty update on device is answered with 0, while the same empty update on version
        // throws IllegalArgumentException. Querying an unknown path throws the same exception.
        assertEquals(0, AppHost.app.contentResolver.update(Uri.parse("$provider/device"), ContentValues(), null, null))
        val refused = runCatching { query("nothing") }.exceptionOrNull()
        assertTrue(refused is IllegalArgumentException)
        val refusedUpdate = runCatching { AppHost.app.contentResolver.update(Uri.parse("$provider/version"), ContentValues(), null, null) }
        assertTrue(refusedUpdate.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun providerRegisterRegistersTheTokenOnTheServer() {
        // A token must exist first; the register path then answers 1 when the server accepts it.
        val token = runBlocking { requestToken(AppHost.app) }
        assertEquals("1", query("register"))
        // the server unlocked the standalone app's packs for this account
        val scenes = java.net.URL("${server.url()}/scenes").openConnection().apply { setRequestProperty("Authorization", "Bearer $token") }
            .getInputStream().bufferedReader().readText()
        // The scene list is fetched with the token as a Bearer header, and seeing town.square
        // proves the server unlocked pack.town for this account.
        assertTrue(scenes, scenes.contains("town.square"))
    }

    /** Another app of the family: its provider keeps the token it is given. */
    class FamilyApp : android.content.ContentProvider() {
        /**
         * The token is kept in the companion so the test and the provider instance that
         * Robolectric creates share one value. It is static, so each test that uses it sets it
         * first.
         */
        companion object { var token = "" }
        override fun onCreate() = true
        /**
         * Any uri gets one row with a single token column.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            android.database.MatrixCursor(arrayOf("token")).apply { addRow(arrayOf(token)) }
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?): Int {
            // Only the /token path changes the stored token, yet every update reports 1.
            if (uri.path == "/token") token = v!!.getAsString("token")
            return 1
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun tokenIsFoundInAndPushedToTheFamilysAppsOfTheSameSigner() {
        // this app and the family's app, signed alike, as the store installs them
        val packages = shadowOf(AppHost.app.packageManager)
        // The same signature goes on both packages, so this app treats the family app as signed
        // alike.
        val signer = arrayOf(android.content.pm.Signature("0a0b0c"))
        // The package info of this app is changed in place, so the signer check sees the new
        // signature.
        packages.getInternalMutablePackageInfo(AppHost.app.packageName).signatures = signer
        // The authority follows the same package plus .LifeContentProvider pattern as this app's
        // own provider.
        val provider = android.content.pm.ProviderInfo().apply {
            authority = "com.renratia.family.LifeContentProvider"; packageName = "com.renratia.family"; name = FamilyApp::class.java.name }
        packages.installPackage(android.content.pm.PackageInfo().apply { packageName = "com.renratia.family"; signatures = signer
            providers = arrayOf(provider); applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.renratia.family" } })
        // Creating the provider with this info registers it under that authority, so the resolver
        // can reach FamilyApp.
        Robolectric.buildContentProvider(FamilyApp::class.java).create(provider)
        FamilyApp.token = "family-token"

        // The family's token is taken as it is, and the check below shows no POST /token went to
        // the server.
        assertEquals("family-token", runBlocking { requestToken(AppHost.app) })
        assertTrue(server.requests.none { it == "POST /token" })
        // With forceRefresh, a new token is fetched, stored in prefs and in this app's provider,
        // and pushed to the family app's /token path.
        val fresh = runBlocking { requestToken(AppHost.app, forceRefresh = true) }
        assertEquals(fresh, prefs.getString("lifeserver_token", ""))
        assertEquals(fresh, query("token"))
        assertEquals(fresh, FamilyApp.token)
    }

    @Test
    fun unknownTokenIsRefusedAndANewOneIsRequested() {
        val token = runBlocking { requestToken(AppHost.app) }
        // After expiry the server refuses this token. registerInCloud then returns false and
        // leaves a newly requested token in prefs.
        server.expireToken(token)
        assertEquals(false, runBlocking { registerInCloud(AppHost.app, token) })
        val renewed = prefs.getString("lifeserver_token", "")!!
        assertTrue(renewed.isNotEmpty())
        assertNotEquals(token, renewed)
        // asked to, it registers once more with the fresh token
        server.expireToken(renewed)
        // With retryOnUnauthorized the refused call gets a fresh token and registers again, so it
        // returns true even though renewed had expired.
        assertEquals(true, runBlocking { registerInCloud(AppHost.app, renewed, retryOnUnauthorized = true) })
        assertEquals(false, runBlocking { registerInCloud(null, renewed) })   // no context: refused, not thrown
    }

    @Test
    fun serverDownGivesNoToken() {
        // With the server stopped, requestToken yields an empty string and the register path
        // answers 0.
        server.stop()
        assertEquals("", runBlocking { requestToken(AppHost.app) })
        assertEquals("0", query("register"))
    }

    /**
     * The helper starts StandaloneRedeemActivity by explicit class name, and setup() takes it
     * through create, start and resume. It then idles until the activity finishes and fails if
     * that never happens.
     */
    private fun redeem(): Activity {
        val intent = Intent(Intent.ACTION_MAIN).setClassName("com.renratia", StandaloneRedeemActivity::class.java.name)
        val activity = Robolectric.buildActivity(StandaloneRedeemActivity::class.java, intent).setup().get()
        assertTrue(AppHost.idleUntil { activity.isFinishing })
        return activity
    }

    @Test
    fun redeemOnGooglePlayIsRefusedByTheLicenceServer() {
        val activity = redeem()
        // On the default platform the licence server refuses the redeem, so the result is canceled
        // with status failed.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("failed", shadowOf(activity).resultIntent.getStringExtra("status"))
    }

    @Test
    fun redeemOnKindleRegistersTheAppOnTheServer() {
        // Switching the platform string leads the activity down the registration path.
        PlatformSetting.value = "Kindle"
        val activity = redeem()
        // The activity sets a result code of 200, which is not one of the Activity RESULT_
        // constants.
        assertEquals(200, shadowOf(activity).resultCode)
        assertEquals("ok", shadowOf(activity).resultIntent.getStringExtra("status"))
        assertTrue(prefs.getBoolean("lifeserver_hasregistered_on_server", false))
        // Registration takes both calls: the token request and the standalone unlock.
        assertTrue(server.requests.containsAll(listOf("POST /token", "POST /standalone")))
    }

    @Test
    fun worldBridgeAnswersAsGiven() {
        // The bridge's device id must equal obscureDeviceId, and getToken is empty because no
        // token has been requested in this test.
        assertEquals(obscureDeviceId(AppHost.app), WorldNativeBridge.getDeviceId(AppHost.app))
        assertEquals("", runBlocking { WorldNativeBridge.getToken(AppHost.app) })
    }
}
