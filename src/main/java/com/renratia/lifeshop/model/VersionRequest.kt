/*
 * Pairs a platform string with a version string; both are immutable.
 */
package com.renratia.lifeshop.model

data class VersionRequest(val platform: String, val version: String)
