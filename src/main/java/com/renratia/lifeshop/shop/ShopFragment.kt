/*
 * Shows the shop screen: a horizontally scrolling map strip above a vertical list of category
 * rows, each row a horizontal list of packs, and opens a detail fragment over it when a pack is
 * tapped. Content comes from the activity-scoped ShopViewModel through coroutines started on a
 * lifecycle-bound scope. loadData feeds presentData, which sets up the map through initMap and,
 * when there are packs, adds one row per category; updateUi later refreshes those same rows by
 * position. Clicks, data updates and detail-transition notices arrive as bus events only while the
 * fragment is resumed. isInDetail stops a second tap from opening another detail until the current
 * one closes, and shouldAnimateUp pairs the shrink-and-fade on opening with the grow-back on
 * closing.
 */
package com.renratia.lifeshop.shop

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.children
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopMode
import com.renratia.concurrency.LifecycleScope
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.DetailViewWillAnimateDownEvent
import com.renratia.lifeshop.events.DetailViewWillAnimateUpEvent
import com.renratia.lifeshop.events.MapItemClickedEvent
import com.renratia.lifeshop.events.OnMapFullyLoaded
import com.renratia.lifeshop.events.ProductClickedEvent
import com.renratia.lifeshop.events.ShopDataHasUpdatedEvent
import com.renratia.lifeshop.events.ShopShouldUpdate
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.ScreenType
import com.renratia.lifeshop.extensions.currentScreenType
import com.renratia.lifeshop.extensions.preferredMapHeight
import com.renratia.lifeshop.extensions.viewportDimensions
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.MediaType
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.shop.map.CenterLayoutManager
import com.renratia.lifeshop.shop.map.ShopMapView
import com.renratia.lifeshop.shop.views.ScaleableImageButton
import com.renratia.lifeshop.ui.shop.ShopItemDetailsFragment
import com.renratia.lifeshop.ui.shop.ShopItemViewAdapter
import com.renratia.lifeshop.utils.ListToDetailParams
import com.renratia.lifeshop.utils.MapToDetailParam
import com.renratia.lifeshop.utils.NoParams
import com.renratia.lifeshop.utils.TransitionParams
import com.renratia.lifeshop.utils.ViewTransitionParam
import com.renratia.lifeshop.utils.logDebug

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe

/**
 * Instances should come from newInstance, since onCreate reads the mode and start product from the
 * argument keys it writes.
 */
class ShopFragment : BaseFragment() {

    // region Lateinits

    companion object {
        private val TAG = ShopFragment::class.java.simpleName
        const val FRAGMENT_TAG = "shopfragment"

        /**
         * Start map used when the arguments carry no product id; initMap treats it like any other
         * pack id when choosing the first page.
         */
        private const val DEFAULT_START_MAP = "Bop City"

        /**
         * A null startProduct is stored as null, and onCreate then falls back to
         * DEFAULT_START_MAP, because Bundle.getString with a default also returns the default for
         * a null value.
         */
        fun newInstance(mode: ShopMode, startProduct: String? = null): ShopFragment {
            val fragment = ShopFragment()
            val args = Bundle()

            args.putString("shopmode", mode.toString())
            args.putString("shopproductid", startProduct)

            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Stays null when the fragment is recreated from saved state, since onCreate reads the
     * arguments only on a fresh start.
     */
    private var mode: ShopMode? = null
    /**
     * Pack id of the map page shown first; initMap reads it, so onCreate must set it before
     * loading starts.
     */
    lateinit var startProduct: String
    private lateinit var root: ViewGroup
    private lateinit var viewModel: ShopViewModel
    /**
     * Registered as an observer of this fragment's lifecycle in onCreate; loadData, initMap and
     * updateUi run their work in it.
     */
    private val scope = LifecycleScope()
    /**
     * Set whenever the shop shrinks behind a detail and cleared when the grow-back scale animation
     * ends; onDetailWillAnimateDown plays animateUp only while it is set.
     */
    private var shouldAnimateUp = false

    private val viewDimension: Point by lazy { viewportDimensions() }

    private var shouldCheckForUpdates = false
    /**
     * Read once in onCreate; on phones initMap makes the map taller and shifts it up.
     */
    private lateinit var screenType: ScreenType

    /**
     * True from the moment a tap starts opening a detail until the detail reports it is animating
     * down; getAndSet in the click handlers lets only the first of several quick taps through.
     */
    private val isInDetail = AtomicBoolean(false)

    /**
     * Orders items by the natural order of their state; sortedWith is stable, so items with equal
     * state keep their incoming order.
     */
    private val itemComparator = Comparator<LifeShopServerItem> { first, second ->
        compareValues(first.state, second.state)
    }

    // endregion

    override fun logtag(): String {
        return TAG
    }

    // region Activity Lifecycle

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // loadData only launches a coroutine, so the root is shown at once, before any content has
        // arrived.
        super.onActivityCreated(savedInstanceState)
        loadData()

        root.alpha = 1f
        root.invalidate()
        root.requestLayout()

        // One-shot listener: detaches itself on the first pre-draw pass
        val view = root
        val observer = view.viewTreeObserver
        // Returning true lets the current frame draw; removal goes through the captured observer
        // while it is alive and otherwise through the view's current one, because a dead
        // ViewTreeObserver throws when used.
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (observer.isAlive) {
                    observer.removeOnPreDrawListener(this)
                } else {
                    view.viewTreeObserver.removeOnPreDrawListener(this)
                }
                return true
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On a fresh start the mode falls back to the STAGE name and the start product to
        // DEFAULT_START_MAP when either is absent.
        if (savedInstanceState == null) {
            arguments?.let {
                mode = ShopMode.valueOf(it.getString("shopmode", "STAGE"))
                startProduct = it.getString("shopproductid", DEFAULT_START_MAP)
            }
        }

        // The ViewModel comes from the activity's provider, so it is shared with any other
        // fragment of the same activity that asks for ShopViewModel; without an activity this
        // throws.
        val vmProvider = activity?.let { ViewModelProviders.of(it) }
        viewModel = vmProvider?.get(ShopViewModel::class.java) ?: throw Exception("Activity is null")

        // Registering the scope ties it to this fragment's lifecycle before onActivityCreated
        // launches any coroutine in it.
        lifecycle.addObserver(scope)

        screenType = currentScreenType()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.shop_fragment, container, false)
        root = v as ViewGroup
        // The fragment library keeps the new root transparent until the fragment is added (it
        // restores the alpha the root has here), and onActivityCreated shows it once loading has
        // been started.

        val closeBtn = root.findViewById<ScaleableImageButton>(R.id.exit_button)

        // The close button ends the whole host activity rather than popping this fragment.
        closeBtn.setOnClickListener {
            activity?.finish()
        }

        return v
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        // These @Subscribe handlers are not sticky, so events posted while the fragment is paused
        // and unregistered are missed.
        if (storeBus.isRegistered(this)) {
            storeBus.unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()

        // The isRegistered check keeps a repeated resume from registering twice, which EventBus
        // rejects with an exception.
        if (!storeBus.isRegistered(this)) {
            storeBus.register(this)
        }
    }

    // endregion

    // region Event handlers

    @Subscribe
    fun onDetailWillAnimateDown(event: DetailViewWillAnimateDownEvent) {
        // The detail is closing: taps are accepted again, and the shop grows back only if it was
        // shrunk.
        isInDetail.set(false)

        if (shouldAnimateUp) {
            animateUp()
        }
    }

    @Subscribe
    fun onDetailWillAnimateUp(event: DetailViewWillAnimateUpEvent) {
        // Whatever path opened the detail, the shop is marked as in detail and shrunk here.
        isInDetail.set(true)
        shouldAnimateUp = true
        animateDown()
    }

    /**
     * Both update events go through updateUi, which re-reads the purchase states, map items and
     * shop content.
     */
    @Subscribe
    fun onShopDataHasUpdated(event: ShopDataHasUpdatedEvent) {
        logDebug(TAG, "onShopDataHasUpdated()")
        updateUi()
    }

    @Subscribe
    fun onShopShouldUpdate(event: ShopShouldUpdate) {
        updateUi()
    }

    @Subscribe
    fun onStoreItemClicked(event: ProductClickedEvent) {
        // getAndSet returns the previous value, so a tap while a detail is opening or shown is
        // dropped before any tracking.
        if (isInDetail.getAndSet(true)) return

        // The source label carries the row number, e.g. row 2 gives "row2"; presentData numbers
        // rows from 1.
        trackStoreClick(event.type, event.price, event.packId, "row" + event.row)
        val productId = event.productId
        val view = event.view

        // The transition rectangle comes from the first child of the tapped item view; any other
        // child type opens the detail with NoParams.
        val child = view.getChildAt(0)
        val params = when (child) {
            is ImageView -> {
                val location = IntArray(2)
                child.getLocationInWindow(location)
                val targetSize = resources.getDimensionPixelSize(R.dimen.shop_item_image_width)

                // The start square is targetSize wide, centred horizontally and aligned to the
                // image's bottom: for a window position of (100, 300), a 200 x 250 image and
                // targetSize 120, it starts at (140, 430) with size 120 x 120.
                ListToDetailParams(
                        ViewTransitionParam(
                                location[0] + (child.measuredWidth - targetSize) / 2,
                                location[1] + (child.measuredHeight - targetSize),
                                targetSize,
                                targetSize
                        )
                )
            }

            else ->
                NoParams()
        }

        startDetailsFragment(productId, params)

        // The transaction commit is asynchronous, so the shop starts shrinking before the detail
        // appears.
        animateDown()
    }

    @Subscribe
    fun onMapItemClicked(event: MapItemClickedEvent) {
        if (isInDetail.getAndSet(true)) return

        // The map's pack id is resolved to a product id and then to its detail, which supplies the
        // type, formatted price and pack id for the analytics event.
        val detail = viewModel.getProductDetail(viewModel.getProductIdForPackId(event.packId))
        trackStoreClick(detail.metadata.type, detail.formattedPrice, detail.packId, "map")

        // Unlike a row tap, no animateDown runs here; the shop shrinks only if a
        // DetailViewWillAnimateUpEvent arrives.
        animateFromStoreMap(event.packId, event.x, event.y)
    }

    @Subscribe
    fun onMapFullyLoaded(event: OnMapFullyLoaded) {
        // The map stays hidden until its content reports fully loaded, and it is made visible
        // after the listener is attached.
        val view = requireView().findViewById<ShopMapView>(R.id.shop_map)

        // One-shot listener: detaches itself on the first pre-draw pass
        val observer = view.viewTreeObserver
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (observer.isAlive) {
                    observer.removeOnPreDrawListener(this)
                } else {
                    view.viewTreeObserver.removeOnPreDrawListener(this)
                }
                return true
            }
        })

        requireView().findViewById<ShopMapView>(R.id.shop_map).visibility = View.VISIBLE
    }

    // endregion

    // region Animations

    private fun animateDown() {
        // Shrinks to 80% around the view's centre while fading to transparent, both over the
        // list-to-detail duration; fillAfter on the set keeps the shop small and invisible after
        // the end instead of snapping back.
        val duration = resources.getInteger(R.integer.list_to_detail_duration).toLong()
        val animSet = AnimationSet(true)

        val anim = ScaleAnimation(
                1f, 0.8f,
                1f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            fillAfter = true
            interpolator = OvershootInterpolator()

            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
        }

        animSet.addAnimation(anim)
        animSet.fillAfter = true

        val alphaAnim = AlphaAnimation(1f, 0f)
        animSet.addAnimation(alphaAnim)

        animSet.duration = duration

        // view is null once the fragment's view is gone; then nothing animates, but the flag is
        // still set.
        view?.startAnimation(animSet)
        shouldAnimateUp = true
    }

    private fun animateFromStoreMap(packId: String, x: Float, y: Float) {
        // A zero-sized rectangle at the tap point, so the detail transition starts from a point
        // rather than from an item's image.
        val params = MapToDetailParam(
                ViewTransitionParam(
                        x.toInt(), y.toInt(), 0, 0
                )
        )

        val productId = viewModel.getProductIdForPackId(packId)

        // A blank product id means no detail opens, and later taps are let through again.
        if (productId.isNotBlank()) {
            startDetailsFragment(productId, params)
        } else {
            isInDetail.set(false)
        }
    }

    /**
     * Grows from 90% to full size while fading back in over the same duration, undoing the fade
     * that animateDown kept in place.
     */
    private fun animateUp() {
        val duration = resources.getInteger(R.integer.list_to_detail_duration).toLong()
        val animSet = AnimationSet(true).apply {
            val scale = ScaleAnimation(
                    0.9f, 1f,
                    0.9f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            ).apply {
                fillAfter = true
                interpolator = OvershootInterpolator()

                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        // Once cleared, a later close event does not grow the shop again unless
                        // animateDown has run in between.
                        shouldAnimateUp = false
                    }

                    override fun onAnimationRepeat(animation: Animation) {
                    }

                })
            }

            addAnimation(scale)
            addAnimation(AlphaAnimation(0f, 1f))

            this.duration = duration
            fillAfter = true
        }

        view?.startAnimation(animSet)
    }

    // endregion

    // region Data calls

    private fun createRecyclerViewForCategory(categoryName: String, products: List<LifeShopServerItem>, row: Int) {
        // The row is inflated with shop_container as parent for its layout params but not
        // attached, then added at the end, so rows appear in the order of the calls.
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val categoryRow = inflater.inflate(R.layout.shop_category, requireView().findViewById(R.id.shop_container), false) as LinearLayout

        // An empty category name hides the label instead of showing an empty line.
        if (categoryName.isNotEmpty()) {
            categoryRow.findViewById<TextView>(R.id.shop_category_label).text = categoryName.uppercase()
        } else {
            categoryRow.findViewById<TextView>(R.id.shop_category_label).visibility = View.GONE
        }
        val recyclerView = categoryRow.findViewById<RecyclerView>(R.id.shop_category_list)

        // Categories with blank names all share the tag "multipack".
        recyclerView.tag = recyclerTagForCategory(categoryName)

        // The row's pack type follows its first product; an empty row defaults to multipack and is
        // hidden anyway.
        val packType = if (products.isEmpty()) {
            PackType.multipack
        } else {
            products.first().metadata.type
        }

        // The adapter gets the products sorted by state and the 1-based row number; its click
        // callback goes through the same onStoreItemClicked guard as bus clicks.
        recyclerView.adapter = ShopItemViewAdapter(
                products.sortedWith(itemComparator),
                packType,
                row
        ) { onStoreItemClicked(it) }

        // Empty rows are still added, hidden, because updateUi pairs rows with categories by
        // position and needs one row per category.
        categoryRow.visibility = if (products.isEmpty()) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.shop_container).addView(categoryRow)
    }

    /**
     * True when every given pack has a redeemable child, stopping at the first that has none; an
     * empty id list yields true.
     */
    private fun hasAllPacksInCategoryRedeemableChildren(packIds: List<String>, packs: List<LifeShopServerItem>): Boolean {
        var anyNonRedeemed = false
        for (packId in packIds) {
            anyNonRedeemed = !hasPackRedeemableChildren(packId, packs)
            if (anyNonRedeemed) break
        }

        return !anyNonRedeemed
    }

    /**
     * Finds the pack in packs and checks its child ids in order; a child counts when found with
     * state needsupdate or redeemable. A missing pack, no children, or children absent from packs
     * all give false.
     */
    private fun hasPackRedeemableChildren(packId: String, packs: List<LifeShopServerItem>): Boolean {
        var hasRedeemableChild = false
        val pack = packs.firstOrNull { it.packId == packId }

        if (pack?.childPacks?.isNotEmpty() == true) {
            for (childPack in pack.childPacks) {
                val child = packs.firstOrNull { it.packId == childPack }

                hasRedeemableChild = child?.state == IAPState.needsupdate || child?.state == IAPState.redeemable
                if (hasRedeemableChild) break
            }
        }

        return hasRedeemableChild
    }

    private fun initMap() {
        logDebug(TAG, "initMap()")
        // Height, margin, adapter and start position are all set before the snap helper is
        // attached.
        scope.async {
            val maps = viewModel.getMapModel()
            var height = preferredMapHeight()
            var offset = 0

            // On phones the map is made taller and shifted up by the same amount
            if (screenType == ScreenType.PHONE) {
                // Example: a preferred height of 500 gives offset 50, height 550 and a top margin
                // of -50, so the extra tenth is hidden above the top edge.
                offset = (height * 0.1).toInt()
                height += offset
            }

            requireView().findViewById<ShopMapView>(R.id.shop_map).layoutManager = CenterLayoutManager(requireActivity(), LinearLayout.HORIZONTAL, false)
            val layoutParams = requireView().findViewById<ShopMapView>(R.id.shop_map).layoutParams as FrameLayout.LayoutParams
            logDebug(TAG, "Determining map layout with: preferredHeight: $height, offset: $offset, preferredMapHeight: ${preferredMapHeight()}")
            layoutParams.height = height.toInt()

            layoutParams.topMargin = 0 - offset

            // The item view cache size equals the number of maps.
            requireView().findViewById<ShopMapView>(R.id.shop_map).setItemViewCacheSize(maps.size)
            requireView().findViewById<ShopMapView>(R.id.shop_map).invalidate()
            requireView().findViewById<ShopMapView>(R.id.shop_map).requestLayout()

            // The adapter gets the adjusted height and the screen type; stable ids are enabled
            // before it is attached, and it follows this fragment's lifecycle as an observer.
            val adapter = ShopMapViewAdapter(maps, height, screenType)
            adapter.setHasStableIds(true)
            lifecycle.addObserver(adapter)

            requireView().findViewById<ShopMapView>(R.id.shop_map).adapter = adapter

            // Starts at the start map's page in the middle of the strip, so the user can scroll
            // both ways; an unknown start map starts at the middle page. Nothing is bound yet, so
            // getNextPositionForPackId gives the page's index (0 when none matches).
            val middle = adapter.itemCount / 2
            val startPage = adapter.getNextPositionForPackId(startProduct)
            val known = startPage > 0 || maps.first().locations.any { it.packId == startProduct }
            // middle - middle % maps.size is the nearest multiple of the map count at or below the
            // middle: with 1000 items and 3 maps, middle is 500, 500 % 3 is 2, so a start page of
            // 1 scrolls to 499.
            requireView().findViewById<ShopMapView>(R.id.shop_map).scrollToPosition(if (known) middle - middle.rem(maps.size) + startPage else middle)

            MapSnapHelper().apply {
                attachToRecyclerView(requireView().findViewById(R.id.shop_map))
            }
        }
    }

    /** Standalone apps and packs of an unknown type are not listed in the shop's rows. */
    private fun LifeShopServerItem.isListed() = metadata.type != PackType.standalone && metadata.type != PackType.unknown

    /**
     * Standalone and unknown packs are dropped before presentData sees them, so the rows and the
     * child-pack lookups there use only listed packs.
     */
    private fun loadData() {
        scope.launch {
            val apiResult = viewModel.getShopContent()
            val packs = apiResult.packs.filter { it.isListed() }

            presentData(
                    apiResult.copy(
                            packs = packs
                    )
            )
        }
    }

    private fun presentData(content: LifeShopServerContent) {
        logDebug(TAG, "presentData()")

        // The map is set up even with no packs; then no rows are added, so a later updateUi stops
        // at its count check whenever there are categories.
        initMap()

        if (content.packs.isNotEmpty()) {
            content.categories.forEachIndexed { index, category ->

                val matchingPacks = category.items.mapNotNull { packId ->
                    content.packs.firstOrNull { pack -> pack.packId == packId }
                }

                // Packs follow the order of category.items, ids with no listed pack are dropped,
                // and a pack with any redeemable child is left out of its row.
                val resultPacks = matchingPacks.filter { pack -> category.items.contains(pack.packId) && !hasPackRedeemableChildren(pack.packId, content.packs) }
                // Rows are numbered from 1; the number reaches the adapter and the analytics
                // source label.
                val row = index + 1
                createRecyclerViewForCategory(category.name, resultPacks, row)
            }

            requireView().findViewById<LinearLayout>(R.id.shop_container).invalidate()
            requireView().findViewById<LinearLayout>(R.id.shop_container).requestLayout()

            // prime images in background
            val imageSize = resources.getDimensionPixelSize(R.dimen.shop_item_image_width)

            // Thumbnails of multipacks are preloaded into Glide's cache at the row image size,
            // using each pack's first thumbnail-type media, so rows can show them without waiting
            // for a download.
            content.packs.filter { pack -> pack.metadata.type == PackType.multipack && pack.thumbnails.any { it.type == MediaType.thumbnail } }
                    .forEach {
                        Glide.with(this@ShopFragment)
                                .load(it.thumbnails.first { thumb -> thumb.type == MediaType.thumbnail }.url)
                                .preload(imageSize, imageSize)
                    }
        }
    }

    private fun recyclerTagForCategory(category: String): String {
        return if (category.isBlank()) {
            "multipack"
        } else {
            category
        }
    }

    /**
     * The detail is added on R.id.container instead of replacing, so the shop's view stays in
     * place to be animated, and the back stack entry lets Back remove the detail.
     */
    private fun startDetailsFragment(productId: String, params: TransitionParams) {
        ShopItemDetailsFragment.newInstance(productId, params).apply {
            this@ShopFragment.requireActivity().supportFragmentManager
                    .beginTransaction()
                    .add(R.id.container, this, ShopItemDetailsFragment.FRAGMENT_TAG)
                    .addToBackStack(null)
                    .commit()
        }
    }

    private fun trackStoreClick(type: PackType, price: String, packId: String, source: String) {
        // Posted on the same bus this fragment listens on; source is "map" or "row" followed by
        // the row number.
        storeBus.post(AnalyticsEvent(
                AnalyticsEvent.STORE_CLICK,
                mapOf("icon type" to type.toString(), "price" to price, "icon name" to packId, "location click" to source)
        ))
    }

    private fun updateUi() {
        // Purchase states are updated first, then the map items and the shop content are read, in
        // that order.
        scope.launch {
            viewModel.updateIapStates()
            val maps = viewModel.getMapModel()

            (requireView().findViewById<ShopMapView>(R.id.shop_map).adapter as ShopMapViewAdapter).items = maps
            requireView().findViewById<ShopMapView>(R.id.shop_map)?.adapter?.notifyDataSetChanged()
            requireView().findViewById<ShopMapView>(R.id.shop_map)?.adapter?.notifyItemRangeChanged(0, Int.MAX_VALUE)
            requireView().findViewById<ShopMapView>(R.id.shop_map)?.invalidate()

            // This content does not pass through loadData's filter, so the category filter below
            // applies isListed itself.
            val content = viewModel.getShopContent()

            val rootContainer = root.findViewById<ViewGroup>(R.id.shop_container)
            val rows: Sequence<View> = rootContainer.children
            // One entry per child of shop_container, found by the list id inside each row;
            // presentData adds rows in category order, so index i belongs to category i.
            val recyclerViews = rows.map { it.findViewById<ShopRecyclerView>(R.id.shop_category_list) }.toList()

            // A count mismatch, such as when presentData added no rows because there were no
            // packs, leaves every row as it was.
            if (recyclerViews.size != content.categories.size) {
                // we have a mismatch
                logDebug(TAG, "Mismatch of sizes between expected categories and existing rows. Rows: ${recyclerViews.size}, categories: ${content.categories.size}. Will abort refresh...")
                logDebug(TAG, "Child count: ${root.findViewById<ViewGroup>(R.id.shop_container).childCount}, First child childcount: ${(root.findViewById<ViewGroup>(R.id.shop_container).getChildAt(0) as? ViewGroup)?.childCount}")
                return@launch
            }

            content.categories.forEachIndexed { index, category ->
                // Standalone and unknown packs stay out of the rows, as at the first load.
                val products = content.packs.filter { category.items.contains(it.packId) && it.isListed() }
                // Unlike presentData, products here follow content.packs order before the stable
                // sort by state.
                val sorted = products.sortedWith(itemComparator)

                val filtered = sorted.filter { !hasPackRedeemableChildren(it.packId, content.packs) }

                val adapter = recyclerViews[index].adapter as ShopItemViewAdapter

                adapter.items = filtered

                // An empty row keeps its previous type, since there is no first item to take it
                // from, and is hidden below.
                if (filtered.isNotEmpty()) {
                    adapter.type = filtered.first().metadata.type
                }

                adapter.notifyDataSetChanged()
                adapter.notifyItemRangeChanged(0, filtered.size) // ensure updates across any changes

                // Visibility goes on the list's parent, so an empty category hides that parent
                // with the list inside it, and a refilled one shows it again.
                val row: View = recyclerViews[index]
                (row.parent as ViewGroup).visibility = if (filtered.isEmpty()) View.GONE else View.VISIBLE
            }
        }
    }

    // endregion Data call
}
