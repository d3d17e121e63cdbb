/*
 * Wraps one ViewTransitionParam in a TransitionParams tagged with TransitionType.FROM_STOREITEM.
 */
package com.renratia.lifeshop.utils

data class ListToDetailParams(val imageParams: ViewTransitionParam) :
    TransitionParams(TransitionType.FROM_STOREITEM) {
}
