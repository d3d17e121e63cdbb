/*
 * Turns an Amazon Appstore marketplace code and a price text into a Price. The marketplace is read
 * as a country to find its currency, and the first number in the text becomes micros. Either part
 * falls back to a fixed default when its input is empty or cannot be read, and the text itself is
 * kept as the formatted price.
 */
package com.renratia.lifeshop.iap

import com.renratia.lifeshop.extensions.toDouble
import com.renratia.lifeshop.utils.logError
import java.util.Currency
import java.util.Locale
import java.util.regex.Pattern

/** Parses the prices the Amazon Appstore gives as text, with the currency of its marketplace. */
object AmazonPriceParser

private val TAG = AmazonPriceParser::class.java.simpleName

val amazonpriceRegex: Pattern = Pattern.compile("(\\d+[[\\.,\\s]\\d+]*)")

val MICROS_MULTIPLIER = 1_000_000L
val DEFAULT_PRICE_MICROS = 0L
val DEFAULT_CURRENCY_CODE = "NO_CODE"

fun parseAmazonPrice(market: String, price: String): Price {
    val currencyCode = getCurrencyCode(market)
    return Price(getPriceAmountMicros(price), currencyCode, price)
}

private fun getCurrencyCode(marketPlace: String): String {
    if (marketPlace.isEmpty()) {
        return DEFAULT_CURRENCY_CODE
    }

    return try {
        // A locale with no language and the marketplace as its country is built so Currency can
        // look up the country's currency, for example "US" gives "USD".
        val currency = Currency.getInstance(Locale("", marketPlace))
        currency.currencyCode

    } catch (exception: IllegalArgumentException) {
        logError(TAG, "locale's country: $marketPlace is not a supported ISO 3166 country. ")
        DEFAULT_CURRENCY_CODE
    }
}

private fun getPriceAmountMicros(price: String): Long {
    if (price.isEmpty()) {
        return DEFAULT_PRICE_MICROS
    }
    val matcher = amazonpriceRegex.matcher(price)

    return if (matcher.find()) (matcher.group(0)
        .toDouble(Locale(Locale.getDefault().language)) * MICROS_MULTIPLIER).toLong() else DEFAULT_PRICE_MICROS
}
