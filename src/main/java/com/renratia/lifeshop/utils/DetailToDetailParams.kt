/*
 * Wraps one ViewTransitionParam in a TransitionParams tagged with TransitionType.FROM_DETAIL.
 */
package com.renratia.lifeshop.utils

data class DetailToDetailParams(val imageParam: ViewTransitionParam) :
    TransitionParams(TransitionType.FROM_DETAIL) {
}
