/*
 * Failure result that carries a message as a FragmentResult.
 */
package com.renratia.activity.tasks

data class Error(val msg: String) : FragmentResult()
