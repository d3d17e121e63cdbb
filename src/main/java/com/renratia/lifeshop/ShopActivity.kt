package com.renratia.lifeshop

import android.content.ComponentCallbacks2
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.renratia.concurrency.LifecycleScope
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.LifeCycleEvent
import com.renratia.lifeshop.events.LifeCycleState
import com.renratia.lifeshop.events.NetworkState
import com.renratia.lifeshop.events.OnConnectionDidChangeEvent
import com.renratia.lifeshop.events.OnRedeemResult
import com.renratia.lifeshop.events.OnShopClosedEvent
import com.renratia.lifeshop.events.ShopDataHasUpdatedEvent
import com.renratia.lifeshop.events.ShopShouldCloseEvent
import com.renratia.lifeshop.events.ShouldPlayButtonSoundEvent
import com.renratia.lifeshop.events.ToggleLoadDialogEvent
import com.renratia.lifeshop.events.WillLaunchPurchaseFlowEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.preloadImage
import com.renratia.lifeshop.extensions.toast
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.MapItemModel
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.model.VersionResponse
import com.renratia.lifeshop.network.ConnectionResult
import com.renratia.lifeshop.network.NetworkManager
import com.renratia.activity.RenraTiaGameActivity.BackButtonListener
import com.renratia.lifeshop.shop.EmptyStoreListener
import com.renratia.lifeshop.shop.LifeDialogListener
import com.renratia.lifeshop.shop.NoInternetListener
import com.renratia.lifeshop.shop.ServerDownListener
import com.renratia.lifeshop.shop.StoreUnavailableListener
import com.renratia.lifeshop.shop.LifeDialogManager
import com.renratia.lifeshop.shop.LoadFragment
import com.renratia.lifeshop.shop.ShopFragment
import com.renratia.lifeshop.shop.ShopManager
import com.renratia.lifeshop.shop.ShopViewModel
import com.renratia.lifeshop.shop.dialogs.AnimationType
import com.renratia.lifeshop.shop.dialogs.DialogType
import com.renratia.lifeshop.shop.dialogs.LifeUpdateWorldDialog
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.lifeshop.utils.logDebug
import com.renratia.plugin.Mixpanel
import com.renratia.tracking.SessionTrackedActivity
import com.renratia.utils.ResourceUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe

/**
 * Hosts the shop screen: it shows a load fragment while the version check runs, then swaps in the
 * shop fragment. It relays bus events into analytics, sounds and purchase flags, and reports
 * closing exactly once through a sticky bus event before fading out and finishing.
 */
class ShopActivity : AppCompatActivity(), SessionTrackedActivity {

    private val localDataManager: LocalDataManager by lazy { LocalDataManager.getInstance(application) }

    /**
     * Read from the ARG_MAPID extra and handed to ShopFragment.newInstance; stays null when the
     * intent has no extras.
     */
    private var productId: String? = null

    /**
     * Set in onPause and read in onResume, so a shop update check runs only when returning from
     * the background.
     */
    private var fromBackground = false

    /**
     * Set by WillLaunchPurchaseFlowEvent so that coming back from the purchase flow does not count
     * as returning from the background.
     */
    private var isPurchasing = false

    private lateinit var viewModel: ShopViewModel

    internal lateinit var analyticsContext: String
    private lateinit var mode: ShopMode

    private var onSaveInstanceStatePerformed: Boolean = false

    /**
     * Becomes true after any ShopDataHasUpdatedEvent and is ORed into the close event's hasUpdates
     * flag.
     */
    private var shopHasUnlockedSomething = false

    private var backButtonListener: BackButtonListener? = null

    private var scope = LifecycleScope()

    private val shopCurtain: View get() = findViewById(R.id.shop_curtain)

    private val musicPlayer: MediaPlayer by lazy { MediaPlayer.create(this, R.raw.backgroundmusic) }

    private val buttonSoundPlayer: MediaPlayer by lazy { MediaPlayer.create(this, R.raw.buttonsound) }

    /**
     * Guards onShopShouldClose so the close analytics and OnShopClosedEvent are posted at most
     * once, even when both a bus event and onDestroy trigger it.
     */
    private var hasNotifiedUnityOfShopClose = AtomicBoolean(false)

    /**
     * Taken when the activity object is constructed; the STORE_CLOSE duration is measured from
     * here.
     */
    private var started = System.currentTimeMillis()

    /**
     * Despite the name, the curtain's alpha runs from 1 to 0: after a 300 ms delay it fades over
     * 700 ms to reveal the shop, then is set GONE so it no longer draws over the content.
     */
    private fun fadeInShop() {
        val animation = AlphaAnimation(1f, 0f)
        animation.duration = 700
        animation.fillAfter = true
        animation.startOffset = 300
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                shopCurtain.visibility = View.GONE
                shopCurtain.invalidate()
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })
        shopCurtain.startAnimation(animation)
    }

    /**
     * The curtain is made visible first and faded from 0 to 1 over 700 ms; fillAfter keeps it
     * opaque, and onComplete runs only when the animation ends.
     */
    private fun fadeOutShop(onComplete: () -> Unit) {
        val animation = AlphaAnimation(0f, 1f)
        animation.duration = 700
        animation.fillAfter = true
        shopCurtain.visibility = View.VISIBLE
        shopCurtain.invalidate()
        shopCurtain.requestLayout()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                onComplete()
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })
        shopCurtain.startAnimation(animation)
    }

    /**
     * Hides the status and navigation bars with sticky immersive mode; it is reapplied in
     * onCreate, onResume and on every focus change because the system can clear these flags.
     */
    private fun goImmersive() {
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * True as soon as one pack is displayable, meaning it has a non-blank formatted price or is in
     * the needsupdate, unlocked or redeemable state. For example, a blank-priced pack in unlocked
     * state alone makes it true, while an empty list gives false.
     */
    internal fun hasItemsToDisplay(packs: List<LifeShopServerItem>): Boolean {
        if (packs.isEmpty()) return false
        for(p in packs) {
            val displayable = p.formattedPrice.isNotBlank() ||
                     p.state == IAPState.needsupdate ||
                     p.state == IAPState.unlocked ||
                     p.state == IAPState.redeemable
            if (displayable) return true
        }
        return false
    }

    /**
     * Playback is also started in onResume whenever the player is not already playing, and looping
     * keeps the music going until onPause pauses it.
     */
    private fun initMusic() {
        musicPlayer.setOnPreparedListener { musicPlayer.start() }
        musicPlayer.isLooping = true
    }

    /**
     * Loads the shop inside the lifecycle scope (loadShop): connectivity, the version check, the
     * content and the map, each failing step showing its dialog instead of the shop.
     */
    private fun startLoading() {

        logDebug(TAG, "startLoading() -> Will add loadfragment")
        scope.launch {
            loadShop()
        }
    }

    /**
     * Replaces the LoadFragment added in onCreate under the same container. retainInstance keeps
     * the fragment across configuration changes, and the null transitions make the swap instant.
     */
    internal fun startShop() {
        val shopFragment = ShopFragment.newInstance(mode,productId).apply {
            retainInstance = true
            enterTransition = null
            exitTransition = null
        }
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, shopFragment, "shopfragment")
            .commit()
    }

    /**
     * Returns true only when the version call succeeds and the server does not lock the store. Any
     * other response type, or any thrown exception, yields false and so closes the shop.
     */
    internal suspend fun checkVersion(): Boolean {
        try {
            val name = packageManager.getPackageInfo(packageName, 0).versionName
            var actualVersion = name
    
            // Strip a suffix after the last dash, e.g. "1.0.0-demo" -> 1.0.0
            if (name.indexOf("-", 0, false) > 0) {
                actualVersion = name.substringBeforeLast("-")
            }
    
            val lifeService = LifeServiceFactory.getLifeService(application, localDataManager.currentShopEnv())
            when (val res = lifeService.versionCheck(actualVersion)) {
                is Success<VersionResponse> -> return !res.data.lockStore
                else -> return false
            }
        } catch (exception: Exception) {
            return false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The result is posted as sticky so that a subscriber registering later still receives
            // it. The status is "unknown" when there is no data or no "status" extra.
            REDEEM_RESULT_CODE -> {
                logDebug(TAG, "Received redeem result: $data")
                storeBus.postSticky(
                    OnRedeemResult(
                        resultCode,
                        data?.getStringExtra("status") ?: "unknown"
                    )
                )
            }
        }
    }

    @Subscribe
    fun onAnalyticsEvent(event: AnalyticsEvent) {
        // When the "istestapp" resource equals "Yes", events are only toasted and logged and never
        // sent to Mixpanel.
        val testApp = "Yes" == ResourceUtil.getResourceString(this, "istestapp")
        if (testApp) {
            toast("AnalyticsEvent: ${event.eventName}")
            val asJson = jsonparser.adapter(Map::class.java).toJson(event.props)
            logDebug(TAG, "Analytics event: ${event.eventName}, props: ${event.props}, would have converted to json as: $asJson")
        } else {
            // Properties are serialized to JSON only when present and non-empty; otherwise the
            // bare event name is tracked.
            if (event.props != null && event.props!!.isNotEmpty()) {
                val asJson = jsonparser.adapter(Map::class.java).toJson(event.props)
                Mixpanel.trackEventWithProperties(event.eventName, asJson)
            } else {
                Mixpanel.trackEvent(event.eventName)
            }
        }
    }

    @Subscribe
    fun onConnectionDidChange(event: OnConnectionDidChangeEvent) {
        logDebug(TAG, "onConnectionDidChange() -> $event")
        // Only NETWORK_GONE acts: it shows the offline dialog and, when that dialog closes, checks
        // connectivity again. The shop closes if there is still no internet or the server is down.
        when (event.state) {
            NetworkState.NETWORK_OK -> {
                logDebug(TAG, "onConnectionDidChange() -> What to do with this connection?")
            }
            NetworkState.NETWORK_GONE -> {
                logDebug(TAG, "onConnectionDidChange() -> We have lost connection")
                LifeDialogManager.getInstance().showDialog(
                    this,
                    DialogType.OFFLINE,
                    AnimationType.SLIDE_UP,
                    true,
                    object: LifeDialogListener {
                        override fun onLifeDialogClosed() {
                            val result = NetworkManager.getInstance().isConnected(this@ShopActivity)
                            if (result == ConnectionResult.NoInternet || result == ConnectionResult.ServerDown) {
                                logDebug(TAG, "onConnectionDidChange() -> Connection dialog closed while still disconnected, will finish app")
                                onShopShouldClose(ShopShouldCloseEvent(false))
                            }
                        }
                    }
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the immersive flags are in place before the content is
        // laid out.
        goImmersive()
        actionBar?.hide()
        // Registers the coroutine scope as a lifecycle observer so it follows this activity's
        // lifecycle.
        lifecycle.addObserver(scope)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shop_activity)
        viewModel = ViewModelProviders.of(this).get(ShopViewModel::class.java)
        localDataManager.resetUnseenShopContent()
        intent?.extras?.let {
            // The mode defaults to STAGE when the extra is missing; valueOf throws on a name that
            // matches no ShopMode.
            mode = ShopMode.valueOf(it.getString(ARG_ENVIRONMENT, ShopMode.STAGE.toString()))
            productId = it.getString(ARG_MAPID)
            analyticsContext = it.getString(ARG_ANALYTICS_CONTEXT, "")
        } ?: run {
            mode = ShopMode.MOCK
            analyticsContext = ""
        }
        // This is null only on first creation. On recreation the retained fragments are restored,
        // so loading, music setup and the fade-in are not repeated.
        if (savedInstanceState == null) {
            storeBus.post(LifeCycleEvent(LifeCycleState.ON_CREATE))
            // commitNow puts the LoadFragment in place synchronously, before startShop later
            // replaces it.
            supportFragmentManager.beginTransaction().add(R.id.container, LoadFragment.newInstance(), "LoadFragmentTag").commitNow()
            initMusic()
            fadeInShop()
            startLoading()
        }
    }

    override fun onDestroy() {
        // Guarantees the close event is sent even when the activity is destroyed without a
        // ShopShouldCloseEvent; the AtomicBoolean prevents a second post.
        if (!hasNotifiedUnityOfShopClose.get()) {
            onShopShouldClose(ShopShouldCloseEvent(false))
        }
        LifeDialogManager.getInstance().clearDialog()
        musicPlayer.release()
        buttonSoundPlayer.release()
        storeBus.post(LifeCycleEvent(LifeCycleState.ON_DESTROY))
        super.onDestroy()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // The back key is consumed when the registered listener returns true; otherwise
            // default handling applies.
            KeyEvent.KEYCODE_BACK ->
                if (backButtonListener?.onBackButtonPressed() == true) {
                    true
                } else {
                    super.onKeyUp(keyCode, event)
                }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    override fun onPause() {
        storeBus.post(LifeCycleEvent(LifeCycleState.ON_PAUSE))
        fromBackground = true
        if (musicPlayer.isPlaying) musicPlayer.pause()
        super.onPause()
        // A finishing shop (Back, the exit button) sends its close while it still hears the bus.
        if (isFinishing) onShopShouldClose(ShopShouldCloseEvent(false))
        // Unregistering after super means bus events are not delivered while paused. Sticky events
        // posted meanwhile are delivered again when onResume registers.
        if (storeBus.isRegistered(this)) storeBus.unregister(this)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        onSaveInstanceStatePerformed = false
    }

    override fun onResume() {
        super.onResume()
        if (!musicPlayer.isPlaying) musicPlayer.start()
        if (!storeBus.isRegistered(this)) storeBus.register(this)
        storeBus.post(LifeCycleEvent(LifeCycleState.ON_RESUME))
        // An update check runs only on a return from the background that was not caused by a
        // purchase flow. Both flags are cleared afterwards regardless of the outcome.
        if (!isPurchasing && fromBackground) {
            fromBackground = false
            scope.async {
                ShopManager.getInstance(application).shouldShopUpdate()
            }
        }
        fromBackground = false
        isPurchasing = false
        goImmersive()
    }

    @Subscribe
    fun onShopHasUpdated(event: ShopDataHasUpdatedEvent) {
        shopHasUnlockedSomething = true
    }

    @Subscribe
    fun onShopShouldClose(event: ShopShouldCloseEvent) {
        // getAndSet returns the previous value, so only the first caller continues past this line.
        if (hasNotifiedUnityOfShopClose.getAndSet(true)) return
        // Duration is in whole seconds, truncated; for example, 95,400 ms elapsed gives "95".
        storeBus.post(AnalyticsEvent(AnalyticsEvent.STORE_CLOSE, mapOf("duration" to ((System.currentTimeMillis() - started) / 1000).toInt().toString())))
        storeBus.postSticky(OnShopClosedEvent(event.hasUpdates || shopHasUnlockedSomething))
        fadeOutShop {
            // The isFinishing check skips a second finish when the close was triggered from
            // onDestroy or after finish had already been called.
            if (!isFinishing) finish()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        when (level) {
            // Only the RUNNING_LOW and RUNNING_CRITICAL levels clear Glide's memory cache; other
            // levels just go to super.
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> {
                logDebug(TAG, "onTrimMemory($level) -> Really getting low on memory, will clear stuff")
                Glide.get(this).clearMemory()
            }
        }
    }

    @Subscribe
    fun onWillLaunchPurchaseFlow(event: WillLaunchPurchaseFlowEvent) {
        isPurchasing = true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        goImmersive()
    }

    /**
     * Preloads the background URL of at most the first four maps plus every location image in
     * those maps. For example, six maps with three locations each give 4 + 12 = 16 URLs. The
     * downloads run concurrently in the activity's scope, and the call waits until all of them
     * complete.
     */
    internal suspend fun preloadMapImages(maps: List<MapItemModel>) {

        val n = minOf(maps.size, 4)
        val slice = maps.slice(0 until n)

        val bgImages = slice.map {it.backgroundUrl}
        val mapImages = slice.flatMap { it.locations.map { l -> l.imageUrl } }

        val urlsToPreload = bgImages + mapImages

        val preloadTasks = withContext(scope.coroutineContext) {
            urlsToPreload.map { url ->
                async { Glide.with(this@ShopActivity).load(url).preload() }
            }
        }
        preloadTasks.awaitAll()
    }

    /**
     * Passing null removes the listener, and back presses then fall through to default handling.
     */
    fun setBackButtonListener(listener: BackButtonListener?) {
        backButtonListener = listener
    }

    @Subscribe
    fun shouldPlayButtonSound(event: ShouldPlayButtonSoundEvent) {
        buttonSoundPlayer.start()
    }

    /**
     * coroutineScope returns only after every preload finishes, and the loads run concurrently; if
     * one fails, the rest are cancelled and the error is rethrown to loadShop.
     */
    private suspend fun preloadMapImages(urls: List<String>) = coroutineScope {
        urls.map { url ->
            async { preloadImage(url, this@ShopActivity) }
        }
    }

    private suspend fun loadShop() {
        // The connectivity check runs on the IO dispatcher so it stays off the main thread.
        val connectionResult =
            withContext(Dispatchers.IO) { NetworkManager.getInstance().isConnected(this@ShopActivity) }
        // Any other result lets loading continue to the version check.
        when (connectionResult) {
            ConnectionResult.ServerDown -> {
                // Every early exit hides the loading dialog before showing its own dialog.
                storeBus.post(ToggleLoadDialogEvent(false))
                LifeDialogManager.getInstance().showDialog(
                    this,
                    DialogType.OFFLINE,
                    AnimationType.FADE,
                    true,
                    ServerDownListener()
                )
                return
            }
            ConnectionResult.NoInternet -> {
                storeBus.post(ToggleLoadDialogEvent(false))
                LifeDialogManager.getInstance().showDialog(
                    this,
                    DialogType.OFFLINE,
                    AnimationType.FADE,
                    true,
                    NoInternetListener()
                )
                return
            }
            else -> {}
        }

        logDebug(TAG, "startLoading() -> We have checked internet")

        if (!checkVersion()) {
            storeBus.post(ToggleLoadDialogEvent(false))
            LifeUpdateWorldDialog(this, StoreUnavailableListener()).show()
            return
        }

        logDebug(TAG, "startLoading() -> We have checked shop version")

        val shopContent = viewModel.getShopContent()

        if (!hasItemsToDisplay(shopContent.packs)) {
            logDebug(TAG,
                "startLoading() -> hasItemsToDisplay returns false: Packs: ${shopContent.packs.map { "[${it.packId}-${it.formattedPrice}-${it.state}]" }}"
            )
            storeBus.post(ToggleLoadDialogEvent(false))
            LifeDialogManager.getInstance().showDialog(
                this,
                DialogType.STORE_UNAVAILABLE,
                AnimationType.FADE,
                true,
                StoreUnavailableListener()
            )
            return
        }

        val mapModel = viewModel.getMapModel()

        if (mapModel.isEmpty()) {
            storeBus.post(ToggleLoadDialogEvent(false))
            LifeDialogManager.getInstance().showDialog(
                this,
                DialogType.STORE_UNAVAILABLE,
                AnimationType.FADE,
                true,
                EmptyStoreListener()
            )
            return
        }

        // Because preloadMapImages waits for all its loads, startShop runs only after every map
        // image has been preloaded or one has failed.
        preloadMapImages(mapModel)
        startShop()
        storeBus.post(
            AnalyticsEvent(
                AnalyticsEvent.STORE_IMPRESSION, mapOf(
                    "context" to analyticsContext
                )
            )
        )
    }

    companion object {

        @JvmField
        val TAG = ShopActivity::class.java.simpleName

        /**
         * The request code matched in onActivityResult to recognize a redeem result.
         */
        const val REDEEM_RESULT_CODE = 100

        const val REQUEST_CODE = 755
        /**
         * The intent extra keys read in onCreate for the shop mode, map id and analytics context.
         */
        const val ARG_ENVIRONMENT = "shopmode"
        const val ARG_MAPID = "shop_map_id"
        const val ARG_ANALYTICS_CONTEXT = "analytics_context"
    }
}
