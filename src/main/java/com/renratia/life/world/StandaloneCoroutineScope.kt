package com.renratia.life.world

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The companion plugin's coroutine scope: its requests run off the main thread, and one failing
 * request does not cancel the others.
 */
class StandaloneCoroutineScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO)
