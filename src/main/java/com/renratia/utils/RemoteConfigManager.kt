/*
 * Loads remote config keys, types and defaults from a bundled raw file, then reads their current
 * values from Firebase Remote Config. initConfig must run first: it parses the defaults into
 * defaultConfig and starts an asynchronous fetch and activate, which sets hasSyncedWithCloud on
 * completion or isCancelled on cancellation. The getters look up each key's declared type and
 * return Firebase's String, Boolean or Long for it, or an empty string for an unknown key or type.
 * getInstance creates one shared instance.
 */
package com.renratia.utils

import android.app.Application
import android.content.Context
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.renratia.Logging
import java.io.InputStream
import java.util.ArrayList

/**
 * Each line must split on semicolons into exactly three parts, name;type;default, each trimmed;
 * for example "show_ads; Boolean; true" gives ConfigEntry("show_ads", "Boolean", "true"). Blank
 * lines, lines with fewer or more parts, and defaults that contain a semicolon are logged and
 * skipped.
 */
fun parseConfigFile(stream: InputStream): Config {

    val configEntries = ArrayList<ConfigEntry>()
    for (line in stream.bufferedReader().readLines()) {
        val attributes = line.split(";")
        if (attributes.size != 3) {
            Log.i("RemoteConfigManager", "Bad props, will ignore $line")
            continue
        }

        val name = attributes[0].trim()
        val type = attributes[1].trim()
        val defaultValue = attributes[2].trim()
        configEntries.add(ConfigEntry(name, type, defaultValue))
    }

    return Config(configEntries)
}

class RemoteConfigManager(val app: Application) {

    /**
     * Set by the completion listener, which fires whether the fetch succeeded or failed.
     */
    var hasSyncedWithCloud = false
    /**
     * Reading this before initConfig throws UninitializedPropertyAccessException, so both getters
     * depend on initConfig.
     */
    lateinit var defaultConfig: Config
    var isCancelled = false

    companion object {

        @Volatile
        private var instance: RemoteConfigManager? = null
        val TAG: String = RemoteConfigManager::class.java.simpleName

        @JvmStatic
        fun getInstance(app: Application): RemoteConfigManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads from each creating one. The
            // Application from the first call is the one kept.
            return instance ?: synchronized(this) {
                instance ?: RemoteConfigManager(app).also { instance = it }
            }
        }
    }

    private fun initRemoteConfig() {
        val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600L) // 1 hour
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        // If the XML defaults resource cannot be resolved, setup stops here: no fetch starts, and
        // both status flags stay false.
        val remoteConfigId = try {
            ResourceUtil.getResourceIdentifier(
                app,
                "remote_config_defaults",
                ResourceUtil.DefType.xml
            )
        } catch (e: Exception) {
            Log.i(TAG, "Failed to initialize Remote Config. Defaults was not found")
            return
        }
        remoteConfig.setDefaultsAsync(remoteConfigId)

        try {
            remoteConfig.fetchAndActivate()
                .addOnCompleteListener {
                    hasSyncedWithCloud = true
                }
                .addOnCanceledListener {
                    Log.d(TAG, "Remote config cancelled.")
                    isCancelled = true
                }
        } catch (e: Exception) {
            Log.d(TAG, "Exception while fetching and activating config variables.")
        }
    }

    private fun parseRemoteConfigDefaults(context: Context) {
        val id = ResourceUtil.getResourceIdentifier(
            context,
            "remote_config_defaults",
            ResourceUtil.DefType.raw
        )
        defaultConfig = parseConfigFile(context.resources.openRawResource(id))
    }

    fun getRemoteConfig(key: String): Any? {
        // A key missing from the defaults file returns an empty string without querying Firebase.
        if (defaultConfig.configs.none { it.name == key }) {
            return ""
        }

        return defaultConfig.configs.first { it.name == key }?.let {
            when (it.type) {
                ConfigDataType.String.toString() -> {
                    FirebaseRemoteConfig.getInstance().getString(key)
                }
                ConfigDataType.Boolean.toString() -> {
                    FirebaseRemoteConfig.getInstance().getBoolean(key)
                }
                ConfigDataType.Number.toString() -> {
                    FirebaseRemoteConfig.getInstance().getLong(key)
                }
                else -> {
                    Logging.logWarning(TAG, "Unknown value type for Remote Config: $key")
                    ""
                }
            }
        } ?: ""
    }

    fun getRemoteConfigs(): Map<String, Any> {
        // After a cancelled fetch, no values are returned at all, not even defaults.
        if (isCancelled) {
            return mapOf()
        }

        // The instance id is logged only with debugging on; it arrives asynchronously and may be
        // logged after this method returns.
        if (Logging.isDebuggingEnabled()) {
            Logging.log(TAG, "Will log remoteconfig id and token....")
            try {
                val fbIdTask = FirebaseInstanceId.getInstance().instanceId
                fbIdTask.addOnSuccessListener {
                    Logging.log(TAG, "Remote config instance id: ${it.id}")
                }
                fbIdTask.addOnCanceledListener {
                    Logging.log(TAG, "Instance id request cancelled.")
                }
            } catch (e: Exception) {
                Logging.logWarning(TAG, "Remote config instance id unavailable: ${e.message}")
            }
        }

        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val remoteConfigs = mutableMapOf<String, Any>()
        defaultConfig.configs.forEach {
            val value = when (it.type) {
                ConfigDataType.String.toString() -> {
                    firebaseRemoteConfig.getString(it.name)
                }
                ConfigDataType.Boolean.toString() -> {
                    firebaseRemoteConfig.getBoolean(it.name)
                }
                ConfigDataType.Number.toString() -> {
                    firebaseRemoteConfig.getLong(it.name)
                }
                else -> {
                    Logging.logWarning(TAG, "Unknown value type for Remote Config: ${it.type}")
                    ""
                }
            }
            // Keys follow defaultConfig in file order; a repeated name keeps the value from its
            // last entry.
            remoteConfigs[it.name] = value
        }
        return remoteConfigs
    }

    fun initConfig() {
        // Defaults are parsed first, so defaultConfig is set while the fetch is still running.
        parseRemoteConfigDefaults(app)
        initRemoteConfig()
    }

}
