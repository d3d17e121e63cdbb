/*
 * Holds two fixed private tables keyed by standalone app package name: display and update info for
 * each app, and an ordered list of (pack id, product id) pairs for each app's packs. Both tables
 * cover the same ten package names. The public functions only read these tables, so they need no
 * call order and share no changing state. The forward lookups go from package name to pack ids,
 * product ids or update info. The reverse lookup goes from a child product id back to its package
 * name.
 */
package com.renratia.lifeshop.model

import com.renratia.lifeshop.R

private const val TAG = "StandalonePackMapping"

/**
 * List of update metadata for the standalone apps
 */
private val standaloneUpdateInfos = listOf(
    UpdateStandaloneInfo(
        "com.renratia.tocaafterschool",
        "Toca Life: After School",
        R.drawable.app_lifeafterschool,
        R.drawable.app_update_afterschool
    ),
    UpdateStandaloneInfo(
        "com.renratia.tocalifefarm",
        "Toca Life: Farm",
        R.drawable.app_lifefarm,
        R.drawable.app_update_farm
    ),
    UpdateStandaloneInfo(
        "com.renratia.tocahospital",
        "Toca Life: Hospital",
        R.drawable.app_lifehospital,
        R.drawable.app_update_hospital
    ),
    UpdateStandaloneInfo(
        "com.renratia.tocaoffice",
        "Toca Life: Office",
        R.drawable.app_lifeoffice,
        R.drawable.app_update_office
    ),
    UpdateStandaloneInfo(
        "com.renratia.tocapets",
        "Toca Life: Pets",
        R.drawable.app_lifepets,
        R.drawable.app_update_pets
    ),
    UpdateStandaloneInfo(
        "com.renratia.tocaschool",
        "Toca Life: School",
        R.drawable.app_lifeschool,
        R.drawable.app_update_school
    ),
    UpdateStandaloneInfo(
        "com.renratia.tocastable",
        "Toca Life: Stable",
        R.drawable.app_lifestable,
        R.drawable.app_update_stable
    ),
    UpdateStandaloneInfo(
        "com.renratia.tocatown",
        "Toca Life: Town",
        R.drawable.app_lifetown,
        R.drawable.app_update_lifetown
    ),
    UpdateStandaloneInfo(
        "com.renratia.tocavacation",
        "Toca Life: Vacation",
        R.drawable.app_lifevacation,
        R.drawable.app_update_vacation
    ),
    UpdateStandaloneInfo(
        "com.renratia.tocaneighborhood",
        "Toca Life: Neighborhood",
        R.drawable.app_neighborhood,
        R.drawable.app_update_neighborhood
    )
)

/**
 * Map of package names to their respective pack ids and product ids
 */
private val standalonePackMappings = mapOf(
    "com.renratia.tocaafterschool" to listOf(
        "pack.activityhouse" to "com.renratia.tocalifeworld.activityhouse"
    ),
    "com.renratia.tocahospital" to listOf(
        "pack.hospital" to "com.renratia.tocalifeworld.hospital"
    ),
    "com.renratia.tocastable" to listOf(
        "pack.stablegrounds" to "com.renratia.tocalifeworld.stablegrounds"
    ),
    "com.renratia.tocaneighborhood" to listOf(
        "pack.apartmentbuilding" to "com.renratia.tocalifeworld.apartmentbuilding",
        "pack.interiordesignstore" to "com.renratia.tocalifeworld.interiordesignstore",
        "pack.robotcafe" to "com.renratia.tocalifeworld.robotcafe"
    ),
    "com.renratia.tocavacation" to listOf(
        "pack.airport" to "com.renratia.tocalifeworld.airport",
        "pack.beach" to "com.renratia.tocalifeworld.beach",
        "pack.sightseeing" to "com.renratia.tocalifeworld.sightseeing",
        "pack.resorthotel" to "com.renratia.tocalifeworld.resorthotel"
    ),
    "com.renratia.tocatown" to listOf(
        "pack.restaurant" to "com.renratia.tocalifeworld.restaurant",
        "pack.familyhome" to "com.renratia.tocalifeworld.familyhome",
        "pack.park" to "com.renratia.tocalifeworld.park",
        "pack.policestation" to "com.renratia.tocalifeworld.policestation",
        "pack.store" to "com.renratia.tocalifeworld.store",
        "pack.havannasroom" to "com.renratia.tocalifeworld.havannasroom"
    ),
    "com.renratia.tocapets" to listOf(
        "pack.bungalow" to "com.renratia.tocalifeworld.bungalow",
        "pack.pethotel" to "com.renratia.tocalifeworld.pethotel",
        "pack.agilitypark" to "com.renratia.tocalifeworld.agilitypark",
        "pack.petshop" to "com.renratia.tocalifeworld.petshop",
        "pack.veterinary" to "com.renratia.tocalifeworld.veterinary"
    ),
    "com.renratia.tocaoffice" to listOf(
        "pack.businesstower" to "com.renratia.tocalifeworld.businesstower",
        "pack.courthouse" to "com.renratia.tocalifeworld.courthouse",
        "pack.daycare" to "com.renratia.tocalifeworld.daycare",
        "pack.apartment" to "com.renratia.tocalifeworld.apartment"
    ),
    "com.renratia.tocalifefarm" to listOf(
        "pack.farmhouse" to "com.renratia.tocalifeworld.farmhouse",
        "pack.farmstore" to "com.renratia.tocalifeworld.farmstore",
        "pack.farmfield" to "com.renratia.tocalifeworld.farmfield",
        "pack.barn" to "com.renratia.tocalifeworld.barn"
    ),
    "com.renratia.tocaschool" to listOf(
        "pack.youthclub" to "com.renratia.tocalifeworld.youthclub",
        "pack.classroom" to "com.renratia.tocalifeworld.classroom",
        "pack.messhall" to "com.renratia.tocalifeworld.messhall",
        "pack.playground" to "com.renratia.tocalifeworld.playground",
        "pack.schoolhouse" to "com.renratia.tocalifeworld.schoolhouse"
    )
)

/**
 * Return the pack ids {@code pack.park, pack.store, ... } of all packs in world that belong
 * to a standalone bundle based on the package name specified
 */
fun packIdsForStandalone(packageName: String): List<String> {
    // Looks up the package's pair list and keeps each pair's first element, in table order; an
    // unknown package gives an empty list instead of null, e.g. "com.renratia.tocahospital" gives
    // ["pack.hospital"].
    return standalonePackMappings[packageName]?.map {
        it.first
    } ?: emptyList()
}

/**
 * Return the productIds {@code com.renratia.tocalifeworld.restaurant, com.renratia.tocalifeworld.store, ... }
 * of all packs in world that belong to a standalone bundle based on the package name specified
 */
fun productsForStandalone(packageName: String): List<String> {
    // Same lookup as packIdsForStandalone but keeps the second element, so index i of both results
    // names the same pack; e.g. "com.renratia.tocahospital" gives
    // ["com.renratia.tocalifeworld.hospital"].
    return standalonePackMappings[packageName]?.map {
        it.second
    } ?: emptyList()
}

/**
 * Exposes the mapping's key set, i.e. the ten standalone package names, typed as a read-only Set.
 */
fun standaloneBundleIds(): Set<String> = standalonePackMappings.keys

/**
 * Given the product id of one of the standalone child packs,
 * return corresponding standalone package, if exists
 */
fun standalonePackageNameForChildProductId(productId: String): String {
    // Linear scan over every package in the map's insertion order, rebuilding each product id list
    // and returning the first package that contains the id; each product id appears under only one
    // package, so the first match is the only one, e.g. "com.renratia.tocalifeworld.beach" returns
    // "com.renratia.tocavacation".
    for ((key, value) in standalonePackMappings) {
        if (value.map {
                it.second
            }.contains(productId)) {
            return key
        }
    }
    // Reached when no package lists the product id; the result is this literal rather than null,
    // so callers cannot detect the miss with a null check.
    return ""
}

/**
 * Returns the first info whose packageName equals the argument, or null when none matches; the
 * package names in the list are distinct, so at most one entry can match.
 */
fun standaloneUpdateInfoForPackageName(packageName: String): UpdateStandaloneInfo? {
    return standaloneUpdateInfos.find { it.packageName == packageName }
}
