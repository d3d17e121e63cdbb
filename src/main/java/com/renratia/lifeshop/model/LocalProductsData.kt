/*
 * Pairs a date string with a list of in-app product info entries.
 */
package com.renratia.lifeshop.model

import com.renratia.lifeshop.iap.IAPProductInfo

data class LocalProductsData(val date: String, val data: List<IAPProductInfo>)
