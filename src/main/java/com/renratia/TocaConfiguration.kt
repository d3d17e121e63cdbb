/*
 * Holds the build's settings as mutable globals, filled from resources by init. Until init runs,
 * each field keeps the default given here. init reads each setting through ResourceUtil by the
 * resource name it supplies, reading strings directly and booleans through bool.
 */
package com.renratia

import android.content.Context
import com.renratia.utils.ResourceUtil

/**
 * The build's settings, read from the resources that ResourceUtil names (res/values/config.xml).
 */
object TocaConfiguration {
    enum class Platform { GooglePlay, Kindle, Panasonic, Thales, Ziosk }

    @JvmStatic
    var platform: Platform = Platform.GooglePlay
    @JvmField
    var ADJUST_TOKEN: String = ""
    @JvmField
    var ADJUST_PRODUCTION_ENVIRONMENT: Boolean = false
    @JvmField
    var ENABLE_CRASHLYTICS: Boolean = false
    @JvmField
    var REMOTE_CONFIG_ENABLED: Boolean = false
    @JvmField
    var USES_APK_EXPANSION: Boolean = false
    @JvmField
    var IS_GOOGLE_PLAY_PASS_APP: Boolean = false
    @JvmField
    var MIXPANEL_TOKEN: String = ""
    /**
     * Nullable, unlike the other string settings; RenraTiaDownloaderService passes an empty key
     * when it is null.
     */
    @JvmField
    var GOOGLE_PLAY_LICENSE_KEY: String? = null

    @JvmStatic
    fun init(context: Context) {
        val platformName = ResourceUtil.getResourceString(context, ResourceUtil.platform)
        // The resource must match an enum name exactly, case included: "Kindle" selects Kindle,
        // while "kindle" or an unknown name falls back to GooglePlay.
        platform = Platform.values().firstOrNull { it.name == platformName } ?: Platform.GooglePlay
        ADJUST_TOKEN = ResourceUtil.getResourceString(context, ResourceUtil.adjust_app_token)
        MIXPANEL_TOKEN = ResourceUtil.getResourceString(context, ResourceUtil.mixpanel_token)
        GOOGLE_PLAY_LICENSE_KEY = ResourceUtil.getResourceString(context, ResourceUtil.google_play_license_key)
        ADJUST_PRODUCTION_ENVIRONMENT = bool(context, ResourceUtil.adjust_production_environment)
        ENABLE_CRASHLYTICS = bool(context, ResourceUtil.enable_crashlytics)
        REMOTE_CONFIG_ENABLED = bool(context, ResourceUtil.remoteConfigEnabled)
        USES_APK_EXPANSION = bool(context, ResourceUtil.uses_apk_expansion)
        IS_GOOGLE_PLAY_PASS_APP = bool(context, ResourceUtil.google_play_pass)
    }

    private fun bool(context: Context, name: String): Boolean = ResourceUtil.getResourceBoolean(context, name)
}
