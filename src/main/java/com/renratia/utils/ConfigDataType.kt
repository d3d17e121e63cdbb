package com.renratia.utils

/**
 * The value types a remote_config_defaults line may declare.
 */
enum class ConfigDataType { String, Boolean, Number }
