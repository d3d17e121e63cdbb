package com.renratia.concurrency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

/**
 * A main-thread coroutine scope that its owner closes with onDestroy.
 */
class ClosableScope : CoroutineScope by CoroutineScope(Job() + Dispatchers.Main) {
    fun onDestroy() = cancel()
}
