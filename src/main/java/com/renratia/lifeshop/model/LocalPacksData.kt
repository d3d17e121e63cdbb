/*
 * Pairs a date string with a full server shop content snapshot, both read-only.
 */
package com.renratia.lifeshop.model

data class LocalPacksData(
    val date : String,
    val data : LifeShopServerContent,
)
