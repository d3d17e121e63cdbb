/*
 * Immutable product description with counts, plus parent and child product lists that default to
 * empty.
 */
package com.renratia.lifeshop.model

data class Metadata(
    val name: String,
    val type: ProductType,
    val description: String,
    val districts: Int,
    val locations: Int,
    val characters: Int,
    val parentProducts: List<String> = emptyList(),
    val childProducts: List<String> = emptyList()
)
