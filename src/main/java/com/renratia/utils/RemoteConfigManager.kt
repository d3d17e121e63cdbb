package com.renratia.utils

import android.util.Log
import java.io.InputStream
import java.util.ArrayList

fun parseConfigFile(stream: InputStream): Config {

    val configEntries = ArrayList<ConfigEntry>()
    for (line in stream.bufferedReader().readLines()) {
        // Each line must be name;type;default. A semicolon inside the default value, or a blank
        // line, gives a part count other than three, and the line is skipped.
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
