package com.renratia

import android.content.res.Resources
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Test-only: the build's platform setting as another build of the app has it. With `value` set,
 * the resources answer it for R.string.platform, wherever the app reads it. `strings` answers other
 * settings by id; every other string is the resources' own.
 */
@Implements(Resources::class)
class PlatformSetting : ShadowResources() {
    @RealObject
    private lateinit var real: Resources

    @Implementation
    fun getString(id: Int): String =
        value.takeIf { id == R.string.platform } ?: strings[id] ?: reflector(RealResources::class.java, real).getString(id)

    @ForType(Resources::class)
    private interface RealResources {
        @Direct
        fun getString(id: Int): String
    }

    companion object {
        var value: String? = null
        val strings = HashMap<Int, String>()
    }
}
