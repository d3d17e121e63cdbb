package com.renratia

import java.security.Permission

/** Turns System.exit into an exception while open, so a test sees what happens before the exit. */
@Suppress("DEPRECATION", "removal")
class ExitTrap : AutoCloseable {
    class Exit : SecurityException("System.exit")

    var exited = false
    private val previous = System.getSecurityManager()

    init {
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) {
                exited = true
                throw Exit()
            }
        })
    }

    override fun close() = System.setSecurityManager(previous)
}
