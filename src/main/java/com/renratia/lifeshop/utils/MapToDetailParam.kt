/*
 * Wraps one ViewTransitionParam in a TransitionParams tagged with TransitionType.FROM_MAP.
 */
package com.renratia.lifeshop.utils

data class MapToDetailParam(val originParam: ViewTransitionParam) :
    TransitionParams(TransitionType.FROM_MAP) {
}
