package com.renratia.lifeshop

/**
 * Which life server the shop uses (MOCK: no server, the catalog in assets).
 */
enum class ShopMode { DEVELOP, STAGE, PRODUCTION, MOCK }
