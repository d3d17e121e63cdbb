package com.renratia

import android.content.Context
import com.renratia.utils.ResourceUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test-only: the build's platform setting as another build of the app has it. With `value` set,
 * ResourceUtil answers it for the "platform" resource; every other look-up reads the resources.
 */
@Implements(ResourceUtil::class)
class PlatformSetting {
    companion object {
        var value: String? = null

        @JvmStatic
        @Implementation
        fun getResourceString(context: Context, resource: String): String {
            if (resource == ResourceUtil.platform && value != null) return value!!
            val id = context.resources.getIdentifier(resource, "string", context.packageName)
            return if (id == 0) "" else context.resources.getString(id)
        }
    }
}
