/*
 * Two log levels, debug and warn, whose constant names are in lower case.
 */
package com.renratia.lifeshop.utils

enum class LogLevel { debug, warn }
