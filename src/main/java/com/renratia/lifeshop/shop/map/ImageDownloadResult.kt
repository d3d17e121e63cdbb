package com.renratia.lifeshop.shop.map

/** The outcome of preloading a map image: its size, or why it failed. */
sealed class ImageDownloadResult

data class SuccessfulDownload(val url: String, val size: ImageSize) : ImageDownloadResult()

data class FailedDownload(val url: String, val message: String) : ImageDownloadResult()
