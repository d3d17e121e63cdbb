/*
 * Media kinds: screenshots, videos, two thumbnail shapes, or unknown.
 */
package com.renratia.lifeshop.model

enum class MediaType { screenshot, video, thumbnail, widethumbnail, unknown }
