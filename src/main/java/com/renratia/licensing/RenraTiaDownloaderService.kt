/*
 * Supplies the expansion downloader with its licence key, salt and policy; a missing key is passed
 * on as an empty string.
 */
package com.renratia.licensing

import android.content.Context
import com.google.android.vending.expansion.downloader.DownloaderService
import com.google.android.vending.licensing.Policy
import com.renratia.TocaConfiguration

/**
 * Downloads the expansion files, licensed with the app's Google Play key and RenraTiaExpansionPolicy.
 */
class RenraTiaDownloaderService : DownloaderService() {
    override fun getPublicKey(): String = TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY ?: ""

    override fun getSALT(): ByteArray = SALT

    override fun getPolicy(context: Context): Policy = RenraTiaExpansionPolicy(context)

    companion object {
        // Every getSALT call returns this same array.
        private val SALT = byteArrayOf(1, 43, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -108, -33, 45, -1, 84)
    }
}
