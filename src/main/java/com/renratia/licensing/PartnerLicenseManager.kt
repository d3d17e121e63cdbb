package com.renratia.licensing

import android.app.Activity

/**
 * A partner store's licence manager, named in the manifest meta-data com.renratia.licensing.classname
 * and created by name with a no-argument constructor.
 */
interface PartnerLicenseManager {
    fun onDestroy(activity: Activity)
}
