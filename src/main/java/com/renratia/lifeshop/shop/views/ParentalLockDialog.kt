package com.renratia.lifeshop.shop.views

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import com.renratia.lifeshop.R
import kotlin.random.Random

/**
 * The parental lock before leaving the app for a store: a grown-up answers a sum. The listener is
 * told whether it was answered right (false for a wrong answer or a cancel).
 */
class ParentalLockDialog(private val activity: Activity) {
    private var listener: (Boolean) -> Unit = {}
    private val first = Random.nextInt(5, 10)
    private val second = Random.nextInt(5, 10)

    fun setListener(listener: (unlocked: Boolean) -> Unit) {
        this.listener = listener
    }

    fun show() {
        val answer = EditText(activity).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.shop_parent_approval_popup_text))
            .setMessage("$first × $second = ?")
            .setView(answer)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener(answer.text.toString().trim() == (first * second).toString()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener(false) }
            .setOnCancelListener { listener(false) }
            .show()
    }
}
