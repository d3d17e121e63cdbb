/*
 * Four ints for a view in a transition; empty() stands for the unset case, with every field set to
 * -1.
 */
package com.renratia.lifeshop.utils

data class ViewTransitionParam(val x: Int, val y: Int, val w: Int, val h: Int) {
    override fun hashCode(): Int {
        return 31 * (31 * (31 * x + y) + w) + h
    }

    companion object {
        fun empty() : ViewTransitionParam {
            return ViewTransitionParam(-1, -1, -1, -1)
        }
    }
}
