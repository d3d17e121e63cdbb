/*
 * Named group of products, listed by product identifier.
 */
package com.renratia.lifeshop.model

data class Category(
    val categoryId: String,
    val name: String,
    val products: List<String>
)
