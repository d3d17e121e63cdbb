/*
 * Product kinds; its five names match PackType's one for one.
 */
package com.renratia.lifeshop.model

enum class ProductType { pack, playset, multipack, standalone, unknown }
