/*
 * Keeps one shared ILifeService and rebuilds it when a different shop environment is requested.
 * Real environments get a LifeRepository tagged with the store of the current platform. MOCK gets
 * a MockLifeService.
 */
package com.renratia.lifeshop.model

import android.app.Application

import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.extensions.Platform
import com.renratia.lifeshop.extensions.getCurrentPlatform

object LifeServiceFactory {
    /**
     * Starts as MOCK, so a first MOCK request finds no cached service and builds one.
     */
    var lastEnv = ShopMode.MOCK

    @Volatile
    private var service: ILifeService? = null

    fun getLifeService(app: Application, env: ShopMode): ILifeService {
        // A change of environment drops the cached service, so the next step builds one for the
        // new environment.
        if (env != lastEnv) {
            service = null
            lastEnv = env
        }
        if (service == null) {
            // e.g. an Amazon device yields "amazon"; any platform other than Google or Amazon
            // yields "mock".
            val store = when (getCurrentPlatform(app.applicationContext)) {
                Platform.GOOGLE -> "google"
                Platform.AMAZON -> "amazon"
                else -> "mock"
            }

            service = when(env) {
                ShopMode.DEVELOP,
                ShopMode.STAGE,
                ShopMode.PRODUCTION -> LifeRepository(app, store)
                ShopMode.MOCK -> MockLifeService(app.applicationContext)
            }
        }

        // service is a mutable property, so Kotlin cannot smart-cast it; the elvis gives the
        // non-null return type.
        return service ?: throw NotImplementedError("Life Service was not initialized")
    }
}
