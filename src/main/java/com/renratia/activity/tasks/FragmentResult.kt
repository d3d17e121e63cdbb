package com.renratia.activity.tasks

/**
 * What a start-up task reports to its host when it ends.
 */
open class FragmentResult

class LicenseComplete : FragmentResult()

class ExpansionComplete : FragmentResult()

interface OnFragmentResultListener {
    fun onFragmentComplete(result: FragmentResult)
}
