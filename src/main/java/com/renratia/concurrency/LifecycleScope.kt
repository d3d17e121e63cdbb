package com.renratia.concurrency

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

/**
 * A main-thread coroutine scope that follows the lifecycle it observes: cancelled on destroy.
 */
class LifecycleScope : LifecycleObserver, CoroutineScope by CoroutineScope(Job() + Dispatchers.Main) {
    @Suppress("DEPRECATION")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() = cancel()
}
