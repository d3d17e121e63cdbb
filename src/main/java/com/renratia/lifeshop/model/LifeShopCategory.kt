/*
 * Pairs a category name with its list of item strings and can be passed around as a Serializable
 * value.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class LifeShopCategory(val name: String, val items: List<String>): Serializable
