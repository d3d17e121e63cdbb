/*
 * Pack kinds, with the same five names as ProductType.
 */
package com.renratia.lifeshop.model

enum class PackType { pack, playset, multipack, standalone, unknown }
