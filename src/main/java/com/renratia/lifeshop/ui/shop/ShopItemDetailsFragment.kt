/*
 * Shows one shop product's detail screen: its header, price labels, buy button and screenshot
 * list, with an entry transition from a list cell or from a map point. onCreate reads the product
 * id and transition params that newInstance stored in the arguments bundle, then takes the item
 * from the activity's ShopViewModel. onCreateView fills the layout; for list or map params it sets
 * a start geometry and then animates to the full layout. The buy button's click depends on the
 * item's IAPState: locked items go through the store purchase and a server claim, redeemable items
 * launch a companion app's redeem activity, and the update states show dialogs. Results arrive
 * through coroutines in scope and through storeBus events, which are received only between
 * onResume and onPause.
 */
package com.renratia.lifeshop.ui.shop

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.ChangeClipBounds
import androidx.transition.ChangeImageTransform
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renratia.activity.RenraTiaGameActivity.BackButtonListener
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopActivity
import com.renratia.concurrency.LifecycleScope
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.AnalyticsPurchaseErrors
import com.renratia.lifeshop.events.DetailViewWillAnimateDownEvent
import com.renratia.lifeshop.events.DetailViewWillAnimateUpEvent
import com.renratia.lifeshop.events.DidLaunchPurchaseFlowEvent
import com.renratia.lifeshop.events.OnContentHasBeenUnlocked
import com.renratia.lifeshop.events.OnRedeemResult
import com.renratia.lifeshop.events.WillLaunchPurchaseFlowEvent
import com.renratia.lifeshop.events.ShopDataHasUpdatedEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.ScreenType
import com.renratia.lifeshop.extensions.analyticsPlaysetInfo
import com.renratia.lifeshop.extensions.currentScreenType
import com.renratia.lifeshop.extensions.getColor
import com.renratia.lifeshop.extensions.viewportDimensions
import com.renratia.lifeshop.iap.PurchaseFailed
import com.renratia.lifeshop.iap.PurchaseResponseCodes
import com.renratia.lifeshop.iap.PurchaseSuccess
import com.renratia.lifeshop.iap.getIAPManager
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LifeShopItemModel
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.MediaType
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.model.ProductReceipt
import com.renratia.lifeshop.model.RegisterProductRequest
import com.renratia.lifeshop.model.RegisterProductResponse
import com.renratia.lifeshop.model.ScenesResponse
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.model.standaloneUpdateInfoForPackageName
import com.renratia.lifeshop.model.standalonePackageNameForChildProductId
import com.renratia.lifeshop.shop.BaseFragment
import com.renratia.lifeshop.shop.LifeDialogManager
import com.renratia.lifeshop.shop.ShopManager
import com.renratia.lifeshop.shop.ShopViewModel
import com.renratia.lifeshop.shop.dialogs.AnimationType
import com.renratia.lifeshop.shop.dialogs.DialogType
import com.renratia.lifeshop.shop.dialogs.LifePurchaseResultDialog
import com.renratia.lifeshop.shop.dialogs.LifeRedeemResultDialog
import com.renratia.lifeshop.shop.dialogs.LifeUpdateStandaloneDialog
import com.renratia.lifeshop.shop.dialogs.LifeUpdateWorldToPurchaseDialog
import com.renratia.lifeshop.shop.dialogs.OnLifeRedeemDialogListener
import com.renratia.lifeshop.shop.views.BuyButton
import com.renratia.lifeshop.shop.views.InfoLabelView
import com.renratia.lifeshop.shop.views.ShopDetailsMediaRecyclerView
import com.renratia.lifeshop.utils.DetailToDetailParams
import com.renratia.lifeshop.utils.ListToDetailParams
import com.renratia.lifeshop.utils.MapToDetailParam
import com.renratia.lifeshop.utils.NoParams
import com.renratia.lifeshop.utils.TransitionParams
import com.renratia.lifeshop.utils.TransitionType
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning
import com.renratia.lifeshop.utils.shopDetailImageRequestOptions

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * While shown inside a ShopActivity, it is the activity's back handler, so the back key goes
 * through destroyFragment and its exit animation instead of a plain pop.
 */
class ShopItemDetailsFragment : BaseFragment(),
                                BackButtonListener {

    /**
     * Activity-scoped, so it is shared with the other fragments of the same activity. It is
     * assigned in onCreate only when the activity exists.
     */
    private lateinit var viewModel: ShopViewModel
    /**
     * Set in onCreate before onCreateView reads it. Every view setup, click handler and event
     * handler reads this one item.
     */
    private lateinit var shopItem: LifeShopItemModel
    /**
     * Chooses both the entry preparation in onCreateView and the exit animation in
     * destroyFragment. It is assigned only when the fragment has an arguments bundle.
     */
    private lateinit var transitionParams: TransitionParams
    /**
     * Null means no id was supplied, and onCreate then leaves at once. onDestroy clears it, so
     * events posted afterwards send an empty id through the ?: fallback.
     */
    private var productId: String? = null

    /**
     * Stays -1 until onCreateView sets it and passes it to the media adapter. On a tablet it is
     * the viewport width minus the left column and two header paddings, e.g. 1280 - (400 + 2*24) =
     * 832. On a phone it is the width minus two side paddings, e.g. 1080 - 2*32 = 1016. An unknown
     * screen type gives 0.
     */
    private var screenshotWidth = -1
    private val screenshotMargin by lazy {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, resources.getDimension(R.dimen.detail_header_padding), resources.displayMetrics).toInt()
    }

    /**
     * Computed on first use and then cached for the fragment's life. It must not be read before
     * the fragment is attached.
     */
    private val screenType by lazy { currentScreenType() }

    /**
     * Observes the fragment lifecycle once onCreate adds it. The purchase, redeem and click
     * re-enable coroutines all run in it, and onDestroy cancels its context.
     */
    private val scope = LifecycleScope()

    /**
     * Both transition-complete handlers check it. When it is false, the features title and list
     * are excluded from the fade.
     */
    private var shouldShowFeatures = true

    /**
     * getAndSet(false) lets exactly one click through until the flag is set back. Buy button
     * handlers set it back after a delay. The close button never does, because the fragment is
     * leaving.
     */
    private var canReceiveClicks : AtomicBoolean = AtomicBoolean(true)

    /**
     * Set to true when a store request starts and back to false when requestPurchase returns. A
     * call made while it is true shows the dialog and posts its events but starts no second
     * request.
     */
    private var isPurchasing = AtomicBoolean(false)

    // ----------------------------------------------
    // Lifecycle and initialization
    // ----------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // The scope observer is added first, so it follows the lifecycle even when onCreate leaves
        // early.
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(scope)

        arguments?.let { args ->
            productId = args.getString(ARG_PRODUCT_ID)
            // With no type argument, the NoParams type string is the default, which takes the else
            // branch. The three typed branches require ARG_TRANSITIONS. If it is missing, or the
            // JSON parses to null, the !! throws.
            transitionParams = when(args.getString(ARG_TRANSITION_TYPE, NoParams().type.toString())) {
                TransitionType.FROM_STOREITEM.toString() -> jsonparser.adapter(ListToDetailParams::class.java).fromJson(args.getString(ARG_TRANSITIONS)!!)!!
                TransitionType.FROM_DETAIL.toString() -> jsonparser.adapter(DetailToDetailParams::class.java).fromJson(args.getString(ARG_TRANSITIONS)!!)!!
                TransitionType.FROM_MAP.toString() -> jsonparser.adapter(MapToDetailParam::class.java).fromJson(args.getString(ARG_TRANSITIONS)!!)!!
                else -> NoParams()
            }
        }

        // Without an id there is no item to show, so the fragment logs, posts its close event and
        // pops itself before any view model lookup.
        if (productId == null) {
            logWarning(TAG, "No shopItem id supplied to Detail view")
            destroyFragment()
            return
        }

        // onCreate returns normally only after viewModel and shopItem are assigned. Every other
        // path reaches the exception below.
        activity?.let {
            ViewModelProviders.of(it).get(ShopViewModel::class.java)?.let { vm ->
                viewModel = vm
                // The back listener is set only on a ShopActivity. destroyFragment clears it again
                // through the same cast.
                if (it is ShopActivity) {
                    it.setBackButtonListener(this)
                }
                shopItem = vm.getProductDetail(productId!!)
                logDebug(TAG, "onCreate() -> Will show details for $shopItem")
                // Posts one impression each time onCreate runs, so a recreated fragment reports
                // again.
                reportItemDetailsLoaded()
                return
            }
        }
        throw Exception("Activity is null")
    }

    /**
     * Builds the view hierarchy from shopItem. It relies on onCreate having set shopItem and
     * transitionParams. Labels and the screenshot adapter are prepared first, and the entry
     * transition is chosen last.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment

        val v = inflater.inflate(R.layout.shopitemdetails_fragment, container, false) as ViewGroup
        // The root starts invisible. Each transition makes it visible once its start geometry has
        // been set.
        v.visibility = View.INVISIBLE

        v.findViewById<TextView>(R.id.detail_header_title).text =  shopItem.metadata.name
        v.findViewById<InfoLabelView>(R.id.detail_header_info).setInfo(shopItem.infoModel)
        v.findViewById<TextView>(R.id.detail_header_features_list).text = shopItem.metadata.description

        v.findViewById<ImageButton>(R.id.close_button).apply {
            setOnClickListener {
                // A single click closes the fragment. Later taps are ignored because the flag is
                // never set back.
                if(canReceiveClicks.getAndSet(false)) {
                    destroyFragment()
                }
            }
        }

        // Sets label texts and the buy button listener first. evaluatePricelabelVisibility then
        // decides label visibility after the media adapter is in place.
        initializePriceLabels(v)

        when(screenType) {
            ScreenType.TABLET -> {
                val viewportDims = viewportDimensions()
                screenshotWidth = viewportDims.x -
                        (
                            resources.getDimension(R.dimen.detail_left_column_width) +
                            resources.getDimension(R.dimen.detail_header_padding)*2
                        ).toInt()

                // Gives the left column the full viewport height, so its content scrolls inside
                // the screen instead of stretching the page.
                v.findViewById<View>(R.id.detail_left_scroll).layoutParams.height = viewportDims.y

                val iconView = v.findViewById<ImageView>(R.id.detail_header_icon)

                // Tablet header icon by state: redeemable gets the plus icon, needsupdate and
                // incompatible get the update icon (all three on the redeem background), unlocked
                // gets the owned icon on the checkbox background. Every other state hides the
                // icon.
                when(shopItem.state) {
                    IAPState.redeemable -> {
                        iconView.setImageResource(R.drawable.plus_small_icon)
                        iconView.background = ContextCompat.getDrawable(activity!!, R.drawable.shop_item_icon_redeem_background)
                    }
                    IAPState.needsupdate -> {
                        iconView.setImageResource(R.drawable.update_small_icon)
                        iconView.background = ContextCompat.getDrawable(activity!!, R.drawable.shop_item_icon_redeem_background)
                    }
                    IAPState.incompatible -> {
                        iconView.setImageResource(R.drawable.update_small_icon)
                        iconView.background = ContextCompat.getDrawable(activity!!, R.drawable.shop_item_icon_redeem_background)
                    }
                    IAPState.unlocked -> {
                        iconView.setImageResource(R.drawable.owned_icon)
                        iconView.background = ContextCompat.getDrawable(activity!!, R.drawable.shop_item_icon_checkbox_background)
                    }
                    else -> iconView.visibility = View.GONE
                }
            }
            ScreenType.PHONE -> {
                val viewportDims = viewportDimensions()
                screenshotWidth = viewportDims.x - resources.getDimensionPixelSize(R.dimen.detail_screenshots_side_padding)*2
            }
            ScreenType.UNKNOWN -> screenshotWidth = 0
        }

        val mediaList = v.findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list)
        // Only screenshot-type media reach the adapter. Images load later, when a
        // transition-complete handler calls loadMediaViews.
        mediaList.adapter = ShopDetailsMediaAdapter(
            shopItem.medias.filter {
                it.type == MediaType.screenshot
            },
            screenshotWidth
        )

        evaluatePricelabelVisibility(v)

        // DetailToDetailParams and NoParams get no entry transition. The layout is shown in its
        // inflated state.
        if (transitionParams is ListToDetailParams) {
            // The root stays invisible until the header thumbnail load finishes and
            // runListToDetailTransition starts.
            prepareListToDetailTransition(v)
        } else if (transitionParams is MapToDetailParam) {
            // The map path makes the root visible itself and starts its transition on the
            // viewport's next pre-draw.
            prepareMapToDetailTransition(v)
        } else {
            v.visibility = View.VISIBLE
        }

        // Does nothing on tablets; on phones it ties the info panel's offset to the screenshot
        // list's scroll.
        attachScrollListener(v)
        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        productId = null

        // Cancelling here stops pending purchase, redeem and re-enable coroutines at their next
        // suspension, so they do not reach activity!! or requireView after the fragment is gone.
        if (scope.coroutineContext.isActive) {
            scope.coroutineContext.cancel()
        }
    }

    // ----------------------------------------------
    // Public API and internal calls for handling
    // IAB calls
    // ----------------------------------------------

    override fun onPause() {
        // Pairs with onResume, so storeBus events reach this fragment only while it is resumed.
        super.onPause()
        storeBus.unregister(this)
    }

    override fun onResume() {
        super.onResume()

        // Registering also delivers any pending sticky OnRedeemResult. A result posted while the
        // redeem app was in front is therefore handled on return.
        storeBus.register(this)
    }

    /**
     * Handles the outcome of the redeem flow started by launchRedeemFlow. Code 200 unlocks the
     * pack locally, marks the button owned and shows the result dialog. Any other code shows the
     * purchase error dialog.
     */
    @Subscribe(sticky = true)
    fun onRedeemResult(event: OnRedeemResult) {
        // Removing the sticky event first keeps the same result from being delivered again on the
        // next register in onResume.
        storeBus.removeStickyEvent(event)

        logDebug(TAG, "Received onRedeemResult: $event")

        when (event.code) {
            200 -> {
                val newPackName = standalonePackageNameForChildProductId(shopItem.productId)
                // The order matters. Unlocked scenes are refreshed and the child packs unlocked
                // locally before ShopDataHasUpdatedEvent is posted, so listeners read the new
                // state. redeemablesLeft is computed after the local unlock, so the pack just
                // redeemed no longer counts.
                scope.launch {
                    ShopManager.getInstance(activity!!.application).refreshUnlockedScenes()
                    val dataManager = LocalDataManager.getInstance(activity!!.application)
                    dataManager.unlockRedeemedChildpacksLocally(newPackName)
                    storeBus.post(ShopDataHasUpdatedEvent())
                    // Counts an app as still pending when it is redeemable or needs an update. It
                    // is true if any entry matches.
                    val redeemablesLeft = dataManager.redeemableApps().any {
                        it.value == IAPState.redeemable ||
                            it.value == IAPState.needsupdate
                    }

                    // Only the button's mode changes. The click listener set in
                    // initializePriceLabels for the item's original state stays in place.
                    requireView().findViewById<BuyButton>(R.id.detail_header_buy_button).apply {
                        setMode(IAPState.unlocked)
                    }

                    val redeemInfo = standaloneUpdateInfoForPackageName(newPackName)
                    // The !! throws if no standalone info exists for the derived package name.
                    LifeRedeemResultDialog(activity!!, redeemInfo!!, redeemablesLeft).apply {
                        setListener(object: OnLifeRedeemDialogListener {
                            override fun onClosed() {
                                // After the dialog closes, the redeem prompt is forced open only
                                // when another app is still pending.
                                if (redeemablesLeft) {
                                    val manager = LifeDialogManager.getInstance()
                                    manager.showDialog(
                                        activity!!,
                                        DialogType.REDEEM_PROMPT,
                                        AnimationType.SLIDE_UP,
                                        force = true
                                    )
                                }
                            }

                        })
                        show()
                    }
                }
            }
            else -> {
                val manager = LifeDialogManager.getInstance()
                // Not forced, unlike the redeem prompt shown after a successful redeem.
                manager.showDialog(activity!!, DialogType.PURCHASE_ERROR, AnimationType.SLIDE_UP, force = false)
            }
        }
    }

    /**
     * Launches the purchase flow.
     *
     */
    internal fun launchPurchaseFlow() {
        logDebug(TAG, "launchPurchaseFlow() -> Product id: $productId. Is purchasing: ${isPurchasing.get()}")

        // The loading dialog, the outbound-link analytics event and WillLaunchPurchaseFlowEvent
        // are produced on every call, before the isPurchasing guard below.
        LifePurchaseResultDialog(activity!!).apply {
            this.presentLoadMessage()
            storeBus.post(AnalyticsEvent(
                AnalyticsEvent.STORE_OUTBOUND_LINK,
                mapOf("icon name" to "buy", "playset name" to shopItem.packId))
            )
            storeBus.post(WillLaunchPurchaseFlowEvent())

            // Check if we're already purchasing
            if (isPurchasing.getAndSet(true)) {
                return@apply
            }

            val iapManager = getIAPManager(activity!!.application)

            // requestPurchase suspends until the store reports a result. The coroutine belongs to
            // scope, so onDestroy cancels it.
            scope.launch {
                logDebug(TAG, "launchPurchaseFlow() -> requestPurchase(${shopItem.sku}, activity)")

                val result = iapManager.requestPurchase(
                    shopItem.sku,
                    activity!!)
                // Reset before the result is handled, so a new store request can start while
                // server registration for this one is still running.
                isPurchasing.set(false)
                when (result) {
                    is PurchaseSuccess -> {
                        // The same dialog is passed on, so registerPurchaseOnServer finishes it
                        // with a success or an error message.
                        registerPurchaseOnServer(result, this@apply)
                    }
                    is PurchaseFailed -> {
                        logDebug(TAG, "launchPurchaseFlow() -> We have PurchaseFailed from IAP manager: $result")

                        // Maps store codes to analytics reasons. For example, NOT_IMPLEMENTED and
                        // INVALID_PURCHASE both become ProductUnavailable, and any unlisted code
                        // becomes Unknown.
                        trackPurchaseError(shopItem.productId, shopItem.sku, when(result.errorCode) {
                            PurchaseResponseCodes.CANCEL         -> AnalyticsPurchaseErrors.UserCancelled
                            PurchaseResponseCodes.NOT_IMPLEMENTED,
                            PurchaseResponseCodes.INVALID_PURCHASE -> AnalyticsPurchaseErrors.ProductUnavailable
                            PurchaseResponseCodes.INVALID_SIGNATURE -> AnalyticsPurchaseErrors.SignatureInvalid
                            PurchaseResponseCodes.ALREADY_OWNED   -> AnalyticsPurchaseErrors.AlreadyPurchased
                            PurchaseResponseCodes.NOT_READY -> AnalyticsPurchaseErrors.PurchasingUnavailable
                            else -> AnalyticsPurchaseErrors.Unknown
                        })
                        // A user cancel closes the dialog quietly. Every other failure leaves it
                        // open with the error message.
                        if (result.errorCode == PurchaseResponseCodes.CANCEL) {
                            hide()
                        } else {
                            this@apply.presentErrorMessage()
                        }
                    }
                }
                // Posted after either outcome. On success it waits for registerPurchaseOnServer to
                // return, because that call suspends.
                storeBus.post(DidLaunchPurchaseFlowEvent())
            }
        }
    }

    /**
     * Claims a store purchase on the server for the current shop environment. Only SUCCESS and
     * ALREADY_OWNED responses are sent; any other code becomes a Failure without a network call.
     * On success the receipt is fulfilled with true and the unlocked content is stored and
     * announced. On failure it is fulfilled with false and the dialog shows an error.
     */
    suspend fun registerPurchaseOnServer(
        success: PurchaseSuccess,
        dialog: LifePurchaseResultDialog
    ) {
        // This can fail, in which case the whole purchase should fail

        val lifeService = LifeServiceFactory.getLifeService(
            activity!!.application,
            LocalDataManager.getInstance(activity!!.application).currentShopEnv()
        )
        when(val result = if (success.response == PurchaseResponseCodes.ALREADY_OWNED ||
            success.response == PurchaseResponseCodes.SUCCESS) {
            lifeService.claimProduct(
                RegisterProductRequest(productId!!,
                success.receipt.productId, ProductReceipt(
                    success.storeName,
                    success.receipt.orderId,
                    success.receipt.payload
                )
                )
            )
        } else {
            Failure(Exception("Bad Purchase response code: ${success.response}"))
        }) {
            is Success -> {
                // The cast throws ClassCastException if the service returns any other data type.
                val res = result.data as RegisterProductResponse
                // Got a reply from server that it was successfully acknowledged
                shopItem.packId.let {
                    // A pack id mismatch or an empty unlock is only logged. Fulfillment and the
                    // local unlock still go ahead.
                    if (it != res.packId) {
                        logWarning(TAG, "launchPurchaseFlow() -> Local and server pack id does not match")
                    } else if (res.scenes.isEmpty() && res.content.isEmpty()) {
                        logWarning(TAG, "Nothing was unlocked? Response: $res")
                    }

                    val iapManager = getIAPManager(activity!!.application)
                    // The receipt is fulfilled with true only after the server accepted the claim.
                    // The Failure branch passes false.
                    iapManager.fulfillPurchase(success.receipt, true)

                    // The server's scenes and content are appended locally before the shop content
                    // reload and ShopDataHasUpdatedEvent, so listeners see the new unlocks.
                    LocalDataManager.getInstance(activity!!.application).appendUnlockedScenes(
                        ScenesResponse(res.scenes, res.content)
                    )
                    ShopManager.getInstance(activity!!.application).getShopContent(true, false, null)
                    storeBus.post(ShopDataHasUpdatedEvent())

                    storeBus.post(AnalyticsEvent(
                        AnalyticsEvent.STORE_CONTENT_UNLOCK,
                        mapOf(
                            "playset name" to res.packId,
                            "context" to "purchase",
                            "playset info" to analyticsPlaysetInfo(shopItem.packId, viewModel.getShopContent().packs)))
                    )

                    // Sticky, so a subscriber that registers after this point still receives the
                    // unlocked scenes and content.
                    storeBus.postSticky(OnContentHasBeenUnlocked(res.scenes, res.content))

                    dialog.presentSuccessMessage()
                }
            }
            is Failure -> {
                logDebug(TAG, "launchPurchaseFlow() -> Failed to register on the server. Message: ${result.exception.message}, Exception: ${result.exception}")
                // Something went wrong when firing data over to the server
                val iapManager = getIAPManager(activity!!.application)
                // Called with false because the server did not validate the purchase.
                iapManager.fulfillPurchase(success.receipt, false)
                trackPurchaseError(shopItem.productId, shopItem.sku, AnalyticsPurchaseErrors.NotServerValidated)
                dialog.presentErrorMessage()
            }
        }
    }

    /**
     * Sends one STORE_PURCHASE_ERROR event carrying the stored token as the profile id and the
     * reason enum's string form.
     */
    private fun trackPurchaseError(productId: String, sku: String, errorCode: AnalyticsPurchaseErrors) {
        storeBus.post(AnalyticsEvent(AnalyticsEvent.STORE_PURCHASE_ERROR, mapOf(
            "profile id" to LocalDataManager.getInstance(activity!!.application).getToken(),
            "product id" to productId,
            "sku" to sku,
            "error code" to errorCode.toString()
        )))
    }

    /**
     * Finds, in the installed package bundleid, the first activity whose class name ends with
     * StandaloneRedeemActivity, and starts it as a launcher intent. The result returns later as an
     * OnRedeemResult event. When no activity matches, nothing is launched.
     */
    private fun launchRedeemFlow(bundleid: String) {

        logDebug(TAG, "launchRedeemFlow($bundleid)")
        if (activity == null) {
            logDebug(TAG, "launchRedeemFlow($bundleid) -> Activity is null, let's not do this.")
            return
        }
        storeBus.post(AnalyticsEvent(
            AnalyticsEvent.STORE_OUTBOUND_LINK,
            mapOf("icon name" to "update", "playset name" to shopItem.packId))
        )

        // Now scan for installed packages to find the LauncherActivity
        // that will perform our little redeem dance
        var redeemActivity: ActivityInfo? = null
        // GET_ACTIVITIES is needed for the package info to include its activities list; without
        // it, activities would be null and no match found.
        redeemActivity = activity?.packageManager?.getPackageInfo(
            bundleid,
            PackageManager.GET_ACTIVITIES
        )?.activities?.firstOrNull {
            it.name.endsWith("StandaloneRedeemActivity")
        }

        // Finally lanch
        if (redeemActivity != null) {
            logDebug(TAG, "launchStandaloneApp() -> Found activity, will launch start intent.")

            // An explicit component is used, so the intent goes straight to that package's
            // activity.
            val activityComponent = ComponentName(redeemActivity.applicationInfo.packageName, redeemActivity.name)
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                component = activityComponent
            }
            // The isRegistered check avoids registering twice when the flow is launched again,
            // which EventBus rejects.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            // Started from the activity, so the activity's onActivityResult receives the result
            // with request code 100, not this fragment's.
            activity?.startActivityForResult(intent, 100)
        }
    }

    // ----------------------------------------------
    // Static members
    // ----------------------------------------------

    companion object {
        /**
         * FRAGMENT_TAG is not read in this class. The ARG_ keys below are shared by newInstance
         * and onCreate.
         */
        val TAG = ShopItemDetailsFragment::class.java.simpleName
        val FRAGMENT_TAG = "shopdetails"

        val ARG_PRODUCT_ID = "arg_product_id"
        val ARG_TRANSITIONS = "arg_transitions"
        val ARG_TRANSITION_TYPE = "arg_transition_type"

        /**
         * Creates the fragment with its arguments. Typed params are stored as JSON under
         * ARG_TRANSITIONS, with NoParams storing none. The type string is always stored, so
         * onCreate can pick the matching adapter.
         */
        @JvmStatic
        fun newInstance(productId: String,
                        transition: TransitionParams = NoParams()): ShopItemDetailsFragment {
            return ShopItemDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PRODUCT_ID, productId)
                    when (transition) {
                        is ListToDetailParams -> {
                            putString(ARG_TRANSITIONS,
                                jsonparser.adapter(ListToDetailParams::class.java).toJson(transition)
                            )
                        }
                        is DetailToDetailParams ->
                            putString(ARG_TRANSITIONS,
                                jsonparser.adapter(DetailToDetailParams::class.java).toJson(transition)
                            )
                        is MapToDetailParam ->
                            putString(ARG_TRANSITIONS,
                                jsonparser.adapter(MapToDetailParam::class.java).toJson(transition)
                            )
                        is NoParams -> {
                            logDebug(TAG, "Fragment started without transitions")
                        }
                    }
                    putString(ARG_TRANSITION_TYPE, transition.type.toString())
                }
            }
        }
    }

    // ----------------------------------------------
    // Private functions
    // ----------------------------------------------

    private fun initializePriceLabels(view: ViewGroup) {
        // Show apropriate labels?
        val buyButton = view.findViewById<BuyButton>(R.id.detail_header_buy_button)
        // Locked items get price texts and the purchase click. Redeemable, incompatible and
        // needsupdate items hide the price and get their own click. Any other state gets no click
        // listener. setMode is called for every state.
        when (shopItem.state) {
            IAPState.locked -> {
                // Setup buy and baseline prices
                view.findViewById<TextView>(R.id.detail_header_price_label_original).apply {
                    text = shopItem.formattedPrice
                    invalidate()
                    requestLayout()
                }

                // The baseline is shown struck through only when it is non-blank and differs. For
                // example, formatted "$1.99" with baseline "$2.99" shows "$2.99" crossed out next
                // to "$1.99".
                if (shopItem.baselinePrice.isNotBlank() && shopItem.formattedPrice != shopItem.baselinePrice) {
                    logDebug(TAG, "Setting baseline priceMicros: ${shopItem.baselinePrice}!")
                    SpannableString(shopItem.baselinePrice).apply {
                        // Both spans cover the whole string, from 0 to length.
                        setSpan(StrikethroughSpan(), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        setSpan(
                            ForegroundColorSpan(
                                getColor(
                                    R.color.shop_item_pricelabel_color_inactive, context!!.resources
                                )
                            ), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }.also {
                        view.findViewById<TextView>(R.id.detail_header_price_label_baseline).apply {
                            text = it
                            invalidate()
                            requestLayout()
                        }
                    }
                }
                // Each handler below lets one click through, runs its action, then re-enables
                // clicks after a short delay.
                buyButton.setOnClickListener {
                    if(canReceiveClicks.getAndSet(false)) {
                        launchPurchaseFlow()
                        enableButtonClicksInANotTooDistantFuture()
                    }
                }
            }
            IAPState.redeemable -> {
                view.findViewById<View>(R.id.detail_header_price_label_original).visibility = View.GONE
                buyButton.setOnClickListener {
                    if(canReceiveClicks.getAndSet(false)) {
                        trackButtonClick("redeem")
                        // The companion package name is derived from the product id, the same way
                        // onRedeemResult derives it.
                        launchRedeemFlow(standalonePackageNameForChildProductId(shopItem.productId))
                        enableButtonClicksInANotTooDistantFuture()
                    }
                }
            }
            IAPState.incompatible -> {
                view.findViewById<View>(R.id.detail_header_price_label_original).visibility = View.GONE
                buyButton.setOnClickListener {
                    if(canReceiveClicks.getAndSet(false)) {
                        trackButtonClick("updateAppVersion")
                        LifeUpdateWorldToPurchaseDialog(activity!!).show()
                        enableButtonClicksInANotTooDistantFuture()
                    }
                }
            }
            IAPState.needsupdate -> {
                view.findViewById<View>(R.id.detail_header_price_label_original).visibility = View.GONE
                buyButton.setOnClickListener {
                    if(canReceiveClicks.getAndSet(false)) {
                        trackButtonClick("update")
                        // Show the update info of the standalone app that owns this product
                        standaloneUpdateInfoForPackageName(
                            standalonePackageNameForChildProductId(
                                shopItem.productId
                            )
                        ).let {
                            // A product with no standalone info only logs; no dialog is shown.
                            if (it == null)
                                logDebug(
                                    TAG,
                                    "Failed to get UpdateStandaloneInfo for product: ${shopItem.productId}, standalone: ${standalonePackageNameForChildProductId(
                                        shopItem.productId
                                    )}"
                                )
                            else {
                                logDebug(TAG, "Will pop updateinfo: $it")
                                LifeUpdateStandaloneDialog(activity!!, it).show()
                            }
                        }
                        enableButtonClicksInANotTooDistantFuture()
                    }
                }
            }
            else -> {
            }
        }
        buyButton.setMode(shopItem.state)
    }

    /**
     * Sets the click flag back after 40 ms. It runs in scope, so if the scope is cancelled first
     * the flag stays false. The returned Deferred is not kept.
     */
    private fun enableButtonClicksInANotTooDistantFuture() {
        scope.async {
            delay(40L)
            canReceiveClicks.set(true)
        }
    }

    /**
     * Posts a detail-click event with the given source and the item's pack id.
     */
    internal fun trackButtonClick(source: String) {
        storeBus.post(AnalyticsEvent(
            AnalyticsEvent.STORE_DETAIL_CLICK,
            mapOf("icon type" to source, "icon name" to shopItem.packId))
        )
    }

    /**
     * Maps the pack type to the analytics page type. Types not listed fall back to the enum's own
     * toString.
     */
    private fun reportItemDetailsLoaded() {
        val pageType = when (shopItem.metadata.type) {
            PackType.multipack -> "megapack"
            PackType.pack -> "district"
            PackType.playset -> "playset"
            else -> shopItem.metadata.type.toString()
        }
        storeBus.post(AnalyticsEvent(
            AnalyticsEvent.STORE_DETAIL_IMPRESSION,
            mapOf("page type" to pageType))
        )
    }

    /**
     * Used only to make debug logs of label visibility readable.
     */
    private fun visibilityToString(v: Int): String {
        return when(v) {
            View.VISIBLE -> "Visible"
            View.INVISIBLE -> "Invisible"
            View.GONE -> "Gone"
            else -> "Unknown"
        }
    }

    /**
     * Runs after initializePriceLabels. The original label is visible only for locked items. The
     * baseline is visible whenever it is non-empty and differs from the formatted price. The
     * complete handlers later keep a GONE baseline hidden.
     */
    private fun evaluatePricelabelVisibility(root: ViewGroup) {
        logDebug(TAG, "evaluatePricelabelVisibility() -> ${shopItem.state}, formatted: ${shopItem.formattedPrice}, baseline: ${shopItem.baselinePrice}")
        root.findViewById<TextView>(R.id.detail_header_price_label_original).apply {
            // Before the entry transition, the original price label is visible only for locked
            // items, as the transition-complete handlers leave it.
            visibility = if (shopItem.state == IAPState.locked)
                View.VISIBLE else View.GONE
        }
        root.findViewById<TextView>(R.id.detail_header_price_label_baseline).also { baselineLabel ->
            baselineLabel.visibility = if (shopItem.baselinePrice.isNotEmpty() &&
                                           shopItem.baselinePrice != shopItem.formattedPrice)
                View.VISIBLE else View.GONE

        }
    }

    /**
     * Animates the list entry from the start geometry set in prepareListToDetailTransition. It
     * calls beginDelayedTransition, then sets the end sizes, margins and padding. The
     * TransitionSet captures both states and runs bounds, clip and image-matrix changes together.
     * On end it calls onListToDetailTransitionComplete.
     */
    @Suppress("NestedBlockDepth")
    internal fun runListToDetailTransition(root: ViewGroup) {
        val viewport = root.findViewById<ViewGroup>(R.id.detail_viewport)
        val image = root.findViewById<ImageView>(R.id.detail_header_image)
        val detailInfoContainer = root.findViewById<View>(R.id.detail_info_container)

        // If the info container already has a valid layout, the media list margin can use its
        // height now. Otherwise a one-shot layout listener waits for the first layout.
        if (ViewCompat.isLaidOut(detailInfoContainer) && !detailInfoContainer.isLayoutRequested) {
            updateMediaListDecorator()
        } else {
            detailInfoContainer.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removing itself first makes the listener run only once.
                    v?.removeOnLayoutChangeListener(this)
                    updateMediaListDecorator()
                }
            })
        }

        root.visibility = View.VISIBLE
        viewport.visibility = View.VISIBLE

        // Assuming the layout has been initialized with proper params and runtime modifications
        // Create a TransitionSet
        val transitionSet = TransitionSet()
        // ChangeImageTransform targets only the header image, so only its drawable matrix
        // animates. The other two transitions apply to the whole root.
        transitionSet.addTransition(ChangeBounds())
            .addTransition(ChangeClipBounds())
            .addTransition(ChangeImageTransform().addTarget(requireView().findViewById<ImageView>(R.id.detail_header_image)))

        transitionSet.ordering = TransitionSet.ORDERING_TOGETHER
        transitionSet.addListener(object: Transition.TransitionListener {
            override fun onTransitionCancel(transition: Transition) {
                Log.i(TAG, "onTransitionCancel()")
            }
            override fun onTransitionEnd(transition: Transition) {
                Log.i(TAG, "onTransitionEnd() - ${System.currentTimeMillis()}")
                onListToDetailTransitionComplete(root)
            }
            override fun onTransitionPause(transition: Transition) {
                Log.i(TAG, "onTransitionPause()")
            }
            override fun onTransitionResume(transition: Transition) {
                Log.i(TAG, "onTransitionResume()")
            }
            override fun onTransitionStart(transition: Transition) {
                Log.i(TAG, "onTransitionStart() - ${System.currentTimeMillis()}")
            }
            })
        transitionSet.interpolator = AccelerateDecelerateInterpolator()
        transitionSet.duration = resources.getInteger(R.integer.list_to_detail_duration).toLong()

        // Posted just before the transition begins. Changes to layout params after
        // beginDelayedTransition become the animated end state.
        storeBus.post(DetailViewWillAnimateUpEvent(productId ?: ""))

        // Apply the TransitionSet to the layout
        TransitionManager.beginDelayedTransition(root, transitionSet)

        // Set the end position for the ImageView
        val endSize = resources.getDimensionPixelSize(R.dimen.detail_header_image_size)

        // Translations are reset as well as the size, so the image ends at its layout position.
        image.apply {
            layoutParams.width = endSize
            layoutParams.height = endSize
            translationX = 0.0f
            translationY = 0.0f
            requestLayout()
        }

        // Set the end size for the ViewGroup
        viewport.apply {
            (layoutParams as FrameLayout.LayoutParams).also { params ->
                params.leftMargin = 0
                params.topMargin = 0
            }
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        // Set the padding for the ImageView container
        val endPadding = resources.getDimensionPixelSize(R.dimen.detail_header_padding)
        detailInfoContainer.setPadding(endPadding, endPadding, endPadding, endPadding)
        // On tablets the left column gets its fixed width. For unlocked, needsupdate and
        // redeemable items the header icon is also made visible; other states keep what
        // onCreateView set.
        when(screenType) {
            ScreenType.TABLET -> {
                root.findViewById<View>(R.id.detail_left_scroll).also {
                    it.layoutParams.width = resources.getDimensionPixelSize(R.dimen.detail_left_column_width)
                }.also {
                    when(shopItem.state) {
                        IAPState.unlocked,
                        IAPState.needsupdate,
                        IAPState.redeemable -> {
                            root.findViewById<View>(R.id.detail_header_icon).apply {
                                visibility = View.VISIBLE
                                invalidate()
                                requestLayout()
                            }
                        }
                        else -> {}
                    }
                }
            }
            else -> {}
        }

        // The layout request produces the end values that the pending transition animates toward.
        viewport.requestLayout()
        image.requestLayout()
        viewport.invalidate()
        image.invalidate()
    }

    /**
     * Same pattern as the list path, for entries from the map. It also reveals the tablet image
     * container, and it is started from the viewport's pre-draw in prepareMapToDetailTransition.
     * On end it calls onMapToDetailTransitionComplete.
     */
    internal fun runMapToDetailTransition(root: ViewGroup) {
        logDebug(TAG, "runMapToDetailTransition() -> " +
                "original = ${visibilityToString(root.findViewById<View>(R.id.detail_header_price_label_original).visibility) }, " +
                "baseline: ${visibilityToString(root.findViewById<View>(R.id.detail_header_price_label_baseline).visibility) }")
        val viewport = root.findViewById<ViewGroup>(R.id.detail_viewport)
        val image = root.findViewById<ImageView>(R.id.detail_header_image)
        val detailInfoContainer = root.findViewById<ViewGroup>(R.id.detail_info_container)

        // The image container is used only on tablets. Elsewhere it is null, and the ?. calls
        // below do nothing.
        val imageContainer = if (screenType == ScreenType.TABLET)
            root.findViewById<ViewGroup?>(R.id.detail_header_image_container)
        else null

        if (ViewCompat.isLaidOut(detailInfoContainer) && !detailInfoContainer.isLayoutRequested) {
            updateMediaListDecorator()
        } else {
            detailInfoContainer.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v?.removeOnLayoutChangeListener(this)
                    updateMediaListDecorator()
                }
            })
        }

        root.visibility = View.VISIBLE
        viewport.visibility = View.VISIBLE
        imageContainer?.visibility = View.VISIBLE

        // Assuming the layout has been initialized with proper params and runtime modifications
        // Create a TransitionSet
        val transitionSet = TransitionSet()
        transitionSet.addTransition(ChangeBounds())
            .addTransition(ChangeClipBounds())
            .addTransition(ChangeImageTransform().addTarget(image))

        transitionSet.ordering = TransitionSet.ORDERING_TOGETHER
        transitionSet.addListener(object: Transition.TransitionListener {
            override fun onTransitionCancel(transition: Transition) {
            }
            override fun onTransitionEnd(transition: Transition) {
                onMapToDetailTransitionComplete(root)
            }
            override fun onTransitionPause(transition: Transition) {
            }
            override fun onTransitionResume(transition: Transition) {
            }
            override fun onTransitionStart(transition: Transition) {
            }
        })
        transitionSet.interpolator = AccelerateDecelerateInterpolator()
        transitionSet.duration = resources.getInteger(R.integer.list_to_detail_duration).toLong()

        storeBus.post(DetailViewWillAnimateUpEvent(productId ?: ""))

        // Apply the TransitionSet to the layout
        TransitionManager.beginDelayedTransition(root, transitionSet)

        // Set the end position for the ImageView
        val endSize = resources.getDimensionPixelSize(R.dimen.detail_header_image_size)

        image.apply {
            layoutParams.width = endSize
            layoutParams.height = endSize
            translationX = 0.0f
            translationY = 0.0f
            requestLayout()
        }

        // Set the end size for the ViewGroup
        viewport.apply {
            (layoutParams as FrameLayout.LayoutParams).also { params ->
                params.leftMargin = 0
                params.topMargin = 0
            }
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        // Set the padding for the ImageView container
        val endPadding = resources.getDimensionPixelSize(R.dimen.detail_header_padding)
        detailInfoContainer.setPadding(endPadding, endPadding, endPadding, endPadding)
        if (screenType == ScreenType.TABLET) {
            root.findViewById<View>(R.id.detail_left_scroll).also {
                it.layoutParams.width = resources.getDimensionPixelSize(R.dimen.detail_left_column_width)
            }
        }

        imageContainer?.invalidate()
        viewport.invalidate()
        image.invalidate()
        root.invalidate()

        imageContainer?.requestLayout()
        viewport.requestLayout()
        image.requestLayout()
        root.requestLayout()

        if (screenType == ScreenType.TABLET) {
            root.findViewById<View>(R.id.detail_left_scroll).also {
                it.layoutParams.width = resources.getDimensionPixelSize(R.dimen.detail_left_column_width)
            }
        }
    }

    /**
     * Sets the list-entry start geometry from params.imageParams, then loads the thumbnail and
     * starts the transition when the load finishes. The detail container is sized to the whole
     * viewport, and the viewport is placed over the list thumbnail with a frame of padding around
     * it.
     */
    private fun prepareListToDetailTransition(root: ViewGroup) {
        if (transitionParams !is ListToDetailParams) {
            logWarning(TAG, "Invalid TransitionParams. Can't perform prepareListToDetailTransition with ${transitionParams.javaClass.simpleName} params")
            return
        }
        val params = transitionParams as ListToDetailParams

        val viewport = root.findViewById<ViewGroup>(R.id.detail_viewport)
        val image = root.findViewById<ImageView>(R.id.detail_header_image)
        val detailInfoContainer = root.findViewById<ViewGroup>(R.id.detail_info_container)

        val detailContainer = when(screenType) {
            ScreenType.PHONE -> root.findViewById<ViewGroup>(R.id.detail_container)
            ScreenType.TABLET -> root.findViewById<ViewGroup>(R.id.detail_static_width_container)
            else -> root.findViewById<ViewGroup>(R.id.detail_container)
        }

        val viewportDimensions = viewportDimensions()

        // Determine padding size and boundmargin
        val padding = resources.getDimensionPixelSize(R.dimen.detail_header_image_frame)
        detailContainer.apply {
            layoutParams.width = viewportDimensions.x
            layoutParams.height = viewportDimensions.y
        }

        // Phone example with x=100, y=300, w=h=200 and padding 8: margins 92 and 292 and a 216x216
        // viewport. On tablets the margins are the same, but the size adds the padding only once,
        // giving 208x208.
        when(screenType) {
            ScreenType.PHONE -> {
                // Set the layout parameters for the ViewGroup
                viewport.apply {
                    (layoutParams as FrameLayout.LayoutParams).leftMargin =  params.imageParams.x - padding
                    (layoutParams as FrameLayout.LayoutParams).topMargin = params.imageParams.y - padding
                    layoutParams.width = params.imageParams.w + padding * 2
                    layoutParams.height = params.imageParams.h + padding * 2
                }
            }
            ScreenType.TABLET -> {
                viewport.apply {
                    (layoutParams as FrameLayout.LayoutParams).leftMargin =  params.imageParams.x - padding
                    (layoutParams as FrameLayout.LayoutParams).topMargin = params.imageParams.y - padding
                    layoutParams.width = params.imageParams.w + padding
                    layoutParams.height = params.imageParams.h + padding
                }
            }
            else -> {}
        }

        // Initialize the interior of the container
        detailInfoContainer.apply {
            setPadding(0, 0, 0, 0)
        }

        // The image starts at the thumbnail size plus two paddings in both modes;
        // runListToDetailTransition later sets its end size.
        image.apply {
            layoutParams.width = params.imageParams.w + padding * 2
            layoutParams.height = params.imageParams.h + padding * 2
            requestLayout()
            invalidate()
        }

        // Hides every child that is not a label view, a buy button or a TextView.
        // onListToDetailTransitionComplete reveals the same set with the same filter.
        detailInfoContainer.children.filter { child ->
            !(child is InfoLabelView ||
                child is BuyButton ||
                child is TextView)
        }.forEach {
            it.visibility = View.INVISIBLE
        }

        // Uses the first thumbnail's URL when the item has any thumbnails.
        val thumbUrl = if (shopItem.thumbnails.isNotEmpty()) shopItem.thumbnails.first().url else ""
        Glide.with(this)
            .load(thumbUrl)
            .apply(shopDetailImageRequestOptions())
            // Start the transition once the header image is ready
            .addListener(object: RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide set the error drawable itself. The details are
                    // shown without their picture.
                    runListToDetailTransition(root)
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    runListToDetailTransition(root)
                    // Returning false lets Glide put the loaded drawable into the header image as
                    // usual. Either callback starts the transition, so the view always appears.
                    return false
                }
            })
            .into(root.findViewById(R.id.detail_header_image))
    }

    /**
     * Sets the map-entry start geometry: a square of map_to_detail_start_width centred on
     * params.originParam. The header image and every info child except the label view are hidden.
     * The transition starts on the viewport's next pre-draw, after this start layout has been
     * measured.
     */
    private fun prepareMapToDetailTransition(root: ViewGroup) {
        logDebug(TAG, "prepareMapToDetailTransition() -> " +
                "original = ${visibilityToString(root.findViewById<View>(R.id.detail_header_price_label_original).visibility)}, " +
                "baseline: ${visibilityToString(root.findViewById<View>(R.id.detail_header_price_label_baseline).visibility)}")
        if (transitionParams !is MapToDetailParam) {
            logWarning(TAG, "Invalid TransitionParams. Can't perform prepareListToDetailTransition with ${transitionParams.javaClass.simpleName} params")
            return
        }
        val params = transitionParams as MapToDetailParam

        val viewport = root.findViewById<ViewGroup>(R.id.detail_viewport)
        val image = root.findViewById<ImageView>(R.id.detail_header_image)
        val detailInfoContainer = root.findViewById<ViewGroup>(R.id.detail_info_container)

        // Unlike the list path, the root is shown at once, because no image load is awaited.
        root.visibility = View.VISIBLE
        viewport.visibility = View.VISIBLE

        val detailContainer = when(screenType) {
            ScreenType.TABLET -> root.findViewById<ViewGroup>(R.id.detail_static_width_container)
            else -> root.findViewById<ViewGroup>(R.id.detail_container)
        }

        val viewportDimensions = viewportDimensions()
        val startSize = resources.getDimensionPixelSize(R.dimen.map_to_detail_start_width)

        image.visibility = View.INVISIBLE
        detailContainer.apply {
            layoutParams.width = viewportDimensions.x
            layoutParams.height = viewportDimensions.y
        }

        viewport.apply {
            layoutParams.width = startSize
            layoutParams.height = startSize
        }
        logDebug(TAG, "prepareMapToDetailTransition() -> startWidth: $startSize")

        // Centres the start square on the origin. For example, origin (540, 960) with size 120
        // gives margins 480 and 900.
        viewport.also {
            (it.layoutParams as FrameLayout.LayoutParams)
                .leftMargin =  params.originParam.x - startSize/2

            (it.layoutParams as FrameLayout.LayoutParams)
                .topMargin =  params.originParam.y - startSize/2
        }

        detailInfoContainer.apply {
            setPadding(0, 0, 0, 0)
        }

        detailInfoContainer.children.filter { it !is InfoLabelView }.forEach {
            it.visibility = View.INVISIBLE
            it.requestLayout()
        }

        // doOnPreDraw waits until the start layout has been done, so beginDelayedTransition
        // captures these start bounds.
        viewport.doOnPreDraw {
            runMapToDetailTransition(root)
        }
    }

    /**
     * Runs when the list-entry transition ends. It loads the screenshots, then fades in the close
     * button and the children hidden in prepareListToDetailTransition, and settles the price
     * labels. On phones it also updates the media list margin once the info container's layout
     * changes.
     */
    private fun onListToDetailTransitionComplete(root: ViewGroup) {

        // Load in Media views
        loadMediaViews()

        when(screenType) {
            ScreenType.PHONE -> {
                val detailInfoContainer = requireView().findViewById<View>(R.id.detail_info_container)
                detailInfoContainer.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v?.removeOnLayoutChangeListener(this)
                        updateMediaListDecorator()
                    }
                })
            }
            else -> {}
        }

        // Fade only, excluding the media list so the screenshots are not faded. Visibility changes
        // made after beginDelayedTransition below are the ones it animates.
        val madSkillz = TransitionSet()

        madSkillz.addTransition(Fade())
        madSkillz.ordering = TransitionSet.ORDERING_TOGETHER

        madSkillz.interpolator = LinearInterpolator()
        madSkillz.duration = 300L

        madSkillz.addListener(object: Transition.TransitionListener {
            override fun onTransitionCancel(transition: Transition) {

            }
            override fun onTransitionEnd(transition: Transition) {
                logDebug(TAG, "onListToDetailTransitionComplete() -> Transition over: " +
                        "original = ${visibilityToString(root.findViewById<View>(R.id.detail_header_price_label_original).visibility)}, " +
                        "baseline: ${visibilityToString(root.findViewById<View>(R.id.detail_header_price_label_baseline).visibility)}"
                )
            }
            override fun onTransitionPause(transition: Transition) {

            }
            override fun onTransitionResume(transition: Transition) {

            }
            override fun onTransitionStart(transition: Transition) {

            }
        })

        // excludeChildren with true leaves the media list and its descendants out of the fade.
        madSkillz.excludeChildren(R.id.detail_media_list, true)

        if (!shouldShowFeatures) {
            madSkillz.excludeChildren(R.id.detail_header_features_title, true)
            madSkillz.excludeChildren(R.id.detail_header_features_list, true)
        }

        TransitionManager.beginDelayedTransition(root, madSkillz)

        requireView().findViewById<View>(R.id.close_button).also {
            it.visibility = View.VISIBLE
        }

        root.findViewById<View>(R.id.detail_info_container).also {
            (it as ViewGroup).children.filter { child ->
                !(child is InfoLabelView ||
                    child is BuyButton ||
                    child is TextView)
            }.forEach {
                it.apply {
                    visibility = View.VISIBLE
                    invalidate()
                    requestLayout()
                }
            }
        }

        // The original price is shown again only for locked items, the same rule
        // evaluatePricelabelVisibility applies before the transition.
        root.findViewById<View>(R.id.detail_header_price_label_original).apply {
            visibility = if (shopItem.state == IAPState.locked)
                View.VISIBLE else View.GONE
            invalidate()
            requestLayout()
        }
        // A baseline already set to GONE stays hidden; any other state becomes visible.
        root.findViewById<View>(R.id.detail_header_price_label_baseline).also { baselineLabel ->
            if (baselineLabel.visibility != View.GONE) {
                baselineLabel.visibility = View.VISIBLE
                baselineLabel.invalidate()
                baselineLabel.requestLayout()
            }
        }

        requireView().findViewById<View>(R.id.close_button).requestLayout()
    }

    /**
     * Runs when the map-entry transition ends. Because the map path hid the header image, the
     * image is loaded and shown only now. The screenshots are then loaded, and the remaining info
     * children and price labels fade in.
     */
    private fun onMapToDetailTransitionComplete(root: ViewGroup) {
        logDebug(TAG, "onMapToDetailTransitionComplete() -> " +
                "original = ${visibilityToString(root.findViewById<View>(R.id.detail_header_price_label_original).visibility)}, " +
                "baseline: ${visibilityToString(root.findViewById<View>(R.id.detail_header_price_label_baseline).visibility)}"
        )
        when(screenType) {
            ScreenType.PHONE -> {
                val detailInfoContainer = requireView().findViewById<View>(R.id.detail_info_container)
                detailInfoContainer.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v?.removeOnLayoutChangeListener(this)
                        updateMediaListDecorator()
                    }
                })
            }
            else -> {}
        }

        // This load uses no shopDetailImageRequestOptions, unlike the list path.
        val thumbUrl = if (shopItem.thumbnails.isNotEmpty()) shopItem.thumbnails.first().url else ""
        Glide.with(this)
            .load(thumbUrl)
            .into(root.findViewById(R.id.detail_header_image)) // Specify the ImageView

        // Load in Media views
        loadMediaViews()

        val fadeSkillz = TransitionSet()
        fadeSkillz.addTransition(Fade())

        fadeSkillz.ordering = TransitionSet.ORDERING_TOGETHER
        fadeSkillz.interpolator = LinearInterpolator()
        fadeSkillz.duration = 300L

        // Visibility changes after this call are faded over 300 ms.
        TransitionManager.beginDelayedTransition(root, fadeSkillz)

        requireView().findViewById<View>(R.id.close_button).apply {
            visibility = View.VISIBLE
        }

        if (!shouldShowFeatures) {
            if (screenType == ScreenType.TABLET) {
                requireView().findViewById<View>(R.id.detail_header_image_container)?.apply {
                    visibility = View.VISIBLE
                }
            }

            requireView().findViewById<View>(R.id.detail_header_image).apply {
                visibility = View.VISIBLE
            }

            // Show all direct children of detail_header_phone_left
            requireView().findViewById<LinearLayout?>(R.id.detail_header_phone_left).also { layout ->
                layout?.children?.forEach { it.apply {
                    visibility = View.VISIBLE
                    requestLayout()
                } }
            }

            fadeSkillz.excludeChildren(R.id.detail_header_features_title, true)
            fadeSkillz.excludeChildren(R.id.detail_header_features_title, true)
        } else {
            requireView().findViewById<View>(R.id.detail_header_image).apply {
                visibility = View.VISIBLE
            }

            requireView().findViewById<ImageView>(R.id.detail_header_image).apply {
                invalidate()
            }

            // Reveals every info child except the label view. These are the same children
            // prepareMapToDetailTransition hid.
            root.findViewById<View>(R.id.detail_info_container).also {
                (it as ViewGroup).children.filter { child -> child !is InfoLabelView }.forEach {
                it.apply {
                    visibility = View.VISIBLE
                    invalidate()
                    requestLayout()
                }
                }
            }
        }

        root.findViewById<View>(R.id.detail_header_price_label_original).apply {
            visibility = if (shopItem.state == IAPState.locked)
                View.VISIBLE else View.GONE
            invalidate()
            requestLayout()
        }
        // Keeps a GONE baseline hidden, as on the list path.
        root.findViewById<View>(R.id.detail_header_price_label_baseline).also { baselineLabel ->
            if (baselineLabel.visibility != View.GONE) {
                baselineLabel.visibility = View.VISIBLE
            }
            baselineLabel.invalidate()
            baselineLabel.requestLayout()
        }

        requireView().findViewById<View>(R.id.close_button).requestLayout()
    }

    /**
     * The adapter is cast to ShopDetailsMediaAdapter, the type onCreateView installed. Only this
     * call starts loading the screenshot images.
     */
    private fun loadMediaViews() {
        val mediaView = requireView().findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list)
        val adapter = mediaView.adapter as ShopDetailsMediaAdapter
        adapter.loadImages()
    }

    /**
     * On phones it moves the info panel up as the screenshot list scrolls, capped at the panel's
     * height. With height 400, a total scroll of 150 gives -150. A scroll past 400 sets -400 once,
     * and later scrolls beyond it return early. Scrolling back under 400 makes the panel follow
     * again.
     */
    private fun attachScrollListener(root: ViewGroup) {
        if (screenType == ScreenType.PHONE) {
            root.findViewById<RecyclerView>(R.id.detail_media_list)?.addOnScrollListener(object: RecyclerView.OnScrollListener() {
                var currentScroll: Int = 0
                var isScrolledOut: Boolean = false

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The running total of every dy reported since the listener was attached is
                    // the list's scroll offset.
                    currentScroll += dy

                    val detailInfoContainer = requireView().findViewById<View>(R.id.detail_info_container)
                    val detailInfoHeight = detailInfoContainer.measuredHeight

                    val newPosition = when {
                        currentScroll > detailInfoHeight -> {
                            if (isScrolledOut) {
                                return
                            }
                            isScrolledOut = true
                            -detailInfoHeight
                        }
                        currentScroll <= detailInfoHeight -> {
                            if (isScrolledOut) {
                                isScrolledOut = false
                            }
                            -currentScroll
                        }
                        else -> return
                    }.toFloat()

                    // Only translationY changes, so the panel slides over the list without a new
                    // layout of its siblings.
                    requireView().findViewById<View>(R.id.detail_info_container).run {
                        this.translationY = newPosition
                        requireView().findViewById<View>(R.id.detail_info_container).requestLayout()
                    }

                }
            })
        }
    }

    /**
     * Sets the media list's top margin so the screenshots start below the info panel. On phones it
     * is the bottom-margin dimension plus the panel's measured height, e.g. 24 + 400 = 424. On
     * other screens it is the side padding. The adapter is then rebound and the list laid out
     * again.
     */
    private fun updateMediaListDecorator() {
        // The size of of the downward spacing is determined by the height
        // of the detail info container in phone mode.
        val dynamicValue = when (screenType) {
            // measuredHeight is 0 before the first layout. Callers wait for a layout first,
            // through isLaidOut checks or one-shot listeners.
            ScreenType.PHONE -> {
                requireView().findViewById<View>(R.id.detail_info_container).run {
                    return@run resources.getDimensionPixelOffset(R.dimen.detail_screenshots_margin_bottom) + measuredHeight
                }
            }

            else -> resources.getDimensionPixelOffset(R.dimen.detail_screenshots_side_padding)
        }

        // Update the ShopDetailsMediaRecyclerView with the dynamic value
        requireView().findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list).updateTopMargin(dynamicValue)

        // Notify the adapter that the data set has changed
        requireView().findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list).adapter?.notifyDataSetChanged()

        // Invalidate and request layout to update the view
        requireView().findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list).invalidate()
        requireView().findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list).requestLayout()
    }

    override fun logtag(): String {
        return "ShopItemDetailsFragment"
    }

    /**
     * Closes the detail view. It announces the close, gives up the back listener, then pops the
     * back stack: after an exit animation for list and map entries, at once for any other params.
     */
    private fun destroyFragment() {

        storeBus.post(DetailViewWillAnimateDownEvent(productId ?: ""))

        (activity as? ShopActivity)?.setBackButtonListener(null)

        // List and map transitions animate out before the back stack is popped. Other params pop
        // it at once.
        when(transitionParams) {
            is ListToDetailParams -> {
                animateToList {
                    // popBackStack runs from the animation's end callback, so the exit animation
                    // plays before the fragment is removed.
                    fragmentManager?.popBackStack()
                }
            }
            is MapToDetailParam -> {
                animateToMap {
                    fragmentManager?.popBackStack()
                }
            }
            else -> fragmentManager?.popBackStack()
        }
    }

    /**
     * Scales the view to 0.4 around its centre while fading it out, then calls then. If there is
     * no view, nothing starts and then is never called.
     */
    private fun animateToList(then: () -> Unit) {
        val scaledownAnimation = AnimationSet(true)
        // The end listener sits on the scale animation. That animation ends together with the set,
        // so then runs once at the end.
        ScaleAnimation(
            1.0f, 0.4f,
            1.0f, 0.4f,
            Animation.RELATIVE_TO_SELF, 0.5f,  // Pivot point
            Animation.RELATIVE_TO_SELF, 0.5f).apply {
            fillAfter = true
            interpolator = OvershootInterpolator()
            setAnimationListener(object: Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }
                override fun onAnimationEnd(animation: Animation?) {
                    then()
                }
                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
        }.let {
            scaledownAnimation.addAnimation(it)
        }

        AlphaAnimation(1.0f, 0.0f).let {
            scaledownAnimation.addAnimation(it)
        }

        // Setting the duration on the set applies 220 ms to both child animations.
        scaledownAnimation.duration = 220L
        view?.startAnimation(scaledownAnimation)
    }

    private fun animateToMap(then: () -> Unit) {
        // The map exit uses the same scale-and-fade as the list exit.
        animateToList(then)
    }

    /**
     * Always consumes the back press and lets destroyFragment decide how to leave.
     */
    override fun onBackButtonPressed(): Boolean {
        destroyFragment()
        return true
    }
}
