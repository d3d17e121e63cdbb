package com.renratia.lifeshop.utils

/** How the item details screen is entered. */
enum class TransitionType { NONE, FROM_MAP, FROM_STOREITEM, FROM_DETAIL }

/** The parameters of the transition into the item details screen, by its type. */
abstract class TransitionParams(val type: TransitionType)

/** No transition. */
class NoParams : TransitionParams(TransitionType.NONE)
