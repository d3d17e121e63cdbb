/*
 * Holds the entries parseConfigFile reads, one per valid line.
 */
package com.renratia.utils

data class Config(val configs: List<ConfigEntry>)
