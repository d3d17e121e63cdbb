package com.renratia.lifeshop.shop

import androidx.fragment.app.Fragment

/**
 * The shop's fragments: each names the tag it logs under.
 */
abstract class BaseFragment : Fragment() {
    abstract fun logtag(): String
}
