package com.renratia.lifeshop.extensions

import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.InfoLabelViewModel
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.MapItemModel
import com.renratia.lifeshop.model.MapLocationModel
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.model.ServerMapItem

import kotlinx.coroutines.delay
import java.text.NumberFormat
import java.util.Locale

/** The external store the app is built for. */
enum class Platform { GOOGLE, AMAZON, SAMSUNG, MOCK }

@JvmName("currentPlatformOf")
fun Context.getCurrentPlatform(): Platform = getCurrentPlatform(this)

@JvmName("currentTocaPlatformOf")
fun Context.getCurrentTocaPlatform(): Platform = getCurrentTocaPlatform(this)

@JvmName("safeCursorStringOf")
fun Cursor?.getSafeCursorString(def: String): String = getSafeCursorString(this, def)

/** Parses a number written for the locale, such as "4,99" in German. */
fun String.toDouble(locale: Locale): Double = NumberFormat.getInstance(locale).parse(this)!!.toDouble()

/**
 * Current Platform
 */
fun getCurrentPlatform(context: Context): Platform {
    // Delegates to the Toca platform lookup, so both functions always return the same value.
    return getCurrentTocaPlatform(context)
}

/**
 * Returns current external store Platform enum value based on the "platform" string resource
 */
fun getCurrentTocaPlatform(context: Context): Platform {
    try {
        // The resource is looked up by name at runtime. If it is missing, getIdentifier returns 0
        // and getString throws, which the catch turns into MOCK.
        val platformName = context.resources.getString(
            context.resources.getIdentifier("platform", "string", context.packageName)
        )
        // Any unrecognised value also falls back to MOCK.
        return when (platformName) {
            "Kindle" -> Platform.AMAZON
            "GooglePlay" -> Platform.GOOGLE
            "SamsungStore" -> Platform.SAMSUNG
            else -> Platform.MOCK
        }
    } catch (ex: Exception) {
        return Platform.MOCK
    }
}

/**
 * Safe String Cursor value
 */
fun getSafeCursorString(cursor: Cursor?, def: String): String {
    if (cursor == null) {
        return def
    }
    var result = def
    // Only column 0 of the first row is read. An empty cursor yields def.
    if (cursor.moveToFirst()) {
        result = cursor.getString(0)
    }
    // The cursor is closed here, so callers must not use it after this call. It is not closed if
    // getString throws.
    cursor.close()
    return result
}

/**
 * Safe Boolean Cursor value
 */

fun getSafeCursorBoolean(cursor: Cursor?, def: Boolean): Boolean {
    if (cursor == null) {
        return def
    }
    var result = def
    if (cursor.moveToFirst()) {
        // Only exactly 1 counts as true. Any other value gives false.
        result = cursor.getInt(0) == 1
    }
    cursor.close()
    return result
}

/**
 * Suspend screen until specified image is loaded and ready
 */
suspend fun preloadImage(url: String, context: Context) {
    var assetIsReady = false
    try {
        Glide.with(context)
            .load(url)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // Failure also ends the wait below, so a bad URL never blocks the caller.
                    assetIsReady = true
                    // Returning false leaves Glide's normal failure handling in place.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any?,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    assetIsReady = true
                    return false
                }
            })
            .preload()
    } catch (e: Exception) {
        // If starting the request throws, no callback will fire, so the flag is set here to stop
        // the loop.
        assetIsReady = true
    }
    // FIXME: There is something less ridiculous than this solution
    while (!assetIsReady) {
        // Polls every 10 ms. The flag is set from Glide callbacks, not from this coroutine.
        delay(10)
    }
}

/**
 * Map Items are converted to UI domain models in this function
 */
fun serverMapItemToMapItemModel(
    mapItems: List<ServerMapItem>,
    packs: List<LifeShopServerItem>,
): List<MapItemModel> {
    // create MapItemModels from mapItems
    return mapItems.map { item ->
        // if mapped pack found, its meta and pricing data will superseed local constants
        val pack = packs.find { it.packId == item.packId }
        // With no matching pack, the id is an empty string and the state is none.
        val packId = pack?.packId ?: ""
        val name = pack?.metadata?.name ?: item.displayName

        val iapPrice = pack?.formattedPrice ?: ""

        // turn mapItems into MapLocationModels
        val locations = mapLocationModelsForMapItem(item, packs)

        // determine map item cover image (active/inactive)
        val hasLocationNotUnlocked = locations.any { it.state != IAPState.unlocked }
        val background = item.background
        // Any location that is not unlocked selects the inactive image. An item with no locations
        // gets the active one.
        val backgroundUrl =
            if (hasLocationNotUnlocked) background.inactive else background.active

        val state = pack?.state ?: IAPState.none

        MapItemModel(
            packId = packId,
            name = name,
            state = state,
            formattedPrice = iapPrice,
            backgroundUrl = backgroundUrl,
            locations = locations
        )
    }
}

@JvmName("mapItemModelsOf")
fun List<ServerMapItem>.serverMapItemToMapItemModel(packs: List<LifeShopServerItem>) = serverMapItemToMapItemModel(this, packs)

/**
 * Convert ServerMapLocation into MapLocationModel
 */
fun mapLocationModelsForMapItem(
    mapItem: ServerMapItem,
    packs: List<LifeShopServerItem>
): List<MapLocationModel> {
    // Throws if any location's pack is absent, which aborts serverMapItemToMapItemModel for all
    // items.
    return mapItem.locations.map { location ->

        // pricing data and state come from the mapped pack, which must exist
        val pack = packs.find { it.packId == location.packId }
            ?: throw IllegalArgumentException("Cannot map MapLocation without associated LifeShopServerItem: $location")

        MapLocationModel(
            location.packId,
            imageUrl = location.imageUrl,
            x = location.x,
            y = location.y,
            formattedPrice = pack.formattedPrice,
            pricetag = location.pricetag,
            state = pack.state
        )
    }
}

/**
 * Generate [InfoLabelViewModel] (metadata values string for pin and locations)
 */
fun infoLabelViewModel(
    pack: LifeShopServerItem?,
    all: List<LifeShopServerItem>
): InfoLabelViewModel {
    // A missing pack, including an unknown child id during recursion, contributes all zeros.
    pack ?: return InfoLabelViewModel(0, 0, 0)

    var result = InfoLabelViewModel(
        districts = pack.metadata.districts,
        locations = pack.metadata.locations,
        characters = pack.metadata.characters
    )

    fun handleChildItems(item: LifeShopServerItem, counts: InfoLabelViewModel) : InfoLabelViewModel {
        var result = counts
        val packs = all.filter { item.childPacks.contains(it.packId) }

        packs.forEach {
            // Each child of type pack adds one district on top of its own metadata count.
            val districts = if (it.metadata.type == PackType.pack) 1 else 0

            val labels = InfoLabelViewModel(
                districts = it.metadata.districts + districts,
                locations = it.metadata.locations,
                characters = it.metadata.characters,
            )
            result += labels
            it.childPacks.forEach { childId ->
                val childPack = all.find { item -> item.packId == childId }
                // Recursion counts the grandchild's own metadata and, through handleChildItems,
                // everything below it.
                result += infoLabelViewModel(childPack, all)
            }
        }
        return result
    }

    result = handleChildItems(pack, result)
    return result
}

/*
 * Comma separated ids of the leaf packs below the given pack, for analytics
 * */
fun analyticsPlaysetInfo(packId: String, packs: List<LifeShopServerItem>): String {
    // An unknown packId gives an empty string.
    val pack = packs.firstOrNull { it.packId == packId } ?: return ""
    val sb = StringBuilder()
    childrenForPack(sb, pack, packs)
    return sb.toString()
}

// Recursively handle children
fun childrenForPack(sb: StringBuilder, pack: LifeShopServerItem, packs: List<LifeShopServerItem>) {
    if (pack.childPacks.isNotEmpty()) {
        pack.childPacks.forEach { p ->
            val first = packs.firstOrNull { it.packId == p }
            // Child ids with no matching pack are skipped.
            if (first != null) {
                childrenForPack(sb, first, packs)
            }
        }
    }
    else {
        // Only leaf packs, those with no children, are written, each after a separator from those
        // already written.
        if (sb.isNotEmpty()) {
            sb.append(",")
        }
        sb.append(pack.packId)
    }
}

/**
 * Take benefit of [original] and [baseline] prices from LifeShopServerItem and format them to usable Spannable
 */
fun formatPriceToSpan(original: String, baseline: String, context: Context): CharSequence {

    // A blank or identical baseline needs no strike-through, so the plain price is returned.
    if (baseline.isBlank() || baseline == original) {
        return original
    }

    val spannable = SpannableStringBuilder()

    spannable.append("$original ")
    // Example: "$1.99" and "$2.99" give "$1.99 $2.99", with baseStart 6 and baseEnd 11, covering
    // only the baseline.
    val baseStart = spannable.length
    val baseEnd = spannable.length + baseline.length
    spannable.append(baseline)

    // Cross out baseline
    spannable.setSpan(StrikethroughSpan(), baseStart, baseEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    // Resize baseline 7/8 a bit smaller
    spannable.setSpan(RelativeSizeSpan(0.875f), baseStart, baseEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    // colour baseline to deactivated, while price remains as normal
    spannable.setSpan(
        ForegroundColorSpan(getColor(R.color.shop_item_pricelabel_color_inactive, context.resources)),
        baseStart, baseEnd,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    return SpannableString.valueOf(spannable)
}

@JvmName("colorOf")
fun Int.getColor(resources: Resources) = getColor(this, resources)

/**
 * Legacy api compatible color fetching
 */
fun getColor(color: Int, resources : Resources) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
    // The two-argument form exists from API 23. A null theme resolves the colour without theme
    // attributes.
    resources.getColor(color, null)
} else {
    resources.getColor(color)
}
