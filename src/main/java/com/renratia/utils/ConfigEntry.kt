/*
 * One defaults-file line: name, type text and default value, each trimmed.
 */
package com.renratia.utils

data class ConfigEntry(val name: String, val type: String, val defaultValue: String)
