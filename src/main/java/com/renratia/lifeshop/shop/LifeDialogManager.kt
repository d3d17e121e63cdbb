package com.renratia.lifeshop.shop

import android.app.Activity
import com.renratia.lifeshop.shop.dialogs.AnimationType
import com.renratia.lifeshop.shop.dialogs.DialogType
import com.renratia.lifeshop.shop.dialogs.LifeDialog
import com.renratia.lifeshop.shop.dialogs.LifeDialogClosedListener
import com.renratia.lifeshop.utils.logDebug
import java.util.concurrent.atomic.AtomicBoolean

class LifeDialogManager {

    companion object {

        private const val TAG = "LifeDialogManager"

        @Volatile
        private var instance: LifeDialogManager? = null

        fun getInstance() =
            instance ?:
            synchronized(this) {
                instance ?: LifeDialogManager()
                    .also { instance = it }
            }
    }

    /**
     * AtomicBoolean lets the check and the set happen in one step, so two callers cannot both pass
     * the showing check.
     */
    private val isShowingDialog: AtomicBoolean = AtomicBoolean(false)

    private var dialog: LifeDialog? = null
    private var dialogListener: LifeDialogListener? = null

    private var currentDialog: DialogType = DialogType.NONE


    /**
     * Hide the existing dialog, if there is one.
     *
     * @param animationType A possible [AnimationType] to use.
     */
    private fun hideDialog(animationType : AnimationType? = null) {
        // Both branches clear the flag. Only the branch where the flag was set hides the dialog,
        // with the given animation, and resets currentDialog.
        if (!isShowingDialog.getAndSet(false)) {
            logDebug(TAG, "Dialog is not shown, will not call hide dialog")
        } else {
            dialog ?.hide(animationType)
            currentDialog = DialogType.NONE
        }
        dialog = null
    }

    /**
     * Clear an already visible dialog.
     */
    fun clearDialog() {
        // A dialog marked as showing is removed at once.
        hideDialog(AnimationType.NONE)
    }

    /**
     * Show a LifeShop dialog.
     *
     * @param activity - The [Activity].
     * @param type - The [DialogType] that indicates which animation to use in the dialog etc.
     * @param animationType - A possible [AnimationType]. Use this to override the start animation.
     * @param force - If enabled, will clear any existing dialog and show the new one.
     * @param listener - A possible [LifeDialogListener] to listen for changes or events that will
     *                   occur while the dialog is visible.
     */
    fun showDialog(activity: Activity,
                   type: DialogType,
                   animationType: AnimationType,
                   force: Boolean = false,
                   listener: LifeDialogListener? = null) {
        logDebug(TAG,
                    "showDialog(activity, $type, $animationType, $force, listener)")
        // getAndSet marks a dialog as showing even when force is set. Without force, a second call
        // returns here and the first dialog stays visible.
        if (isShowingDialog.getAndSet(true) && !force) {
            logDebug(TAG, "LifeDialog is already showing, will abort.")
            return
        }
        // The flag is already set at this point, so hideDialog takes the branch that resets
        // currentDialog before the new type is stored. It clears the flag, so it is set again for
        // the new dialog.
        if (dialog != null) {
            // Clear any possible existing dialog.
            hideDialog(AnimationType.NONE)
            isShowingDialog.set(true)
        }
        currentDialog = type
        dialogListener = listener
        dialog = LifeDialog(activity, type, animationType).apply {
            setLifeDialogClosedListener(object : LifeDialogClosedListener {
                override fun onLifeDialogClosed() {
                    // The player closed the shown dialog: the next one may show.
                    if (this@LifeDialogManager.dialog === this@apply) {
                        this@LifeDialogManager.dialog = null
                        currentDialog = DialogType.NONE
                        isShowingDialog.set(false)
                    }
                    // The field is read when the close event fires, so a later showDialog changes
                    // which listener hears an earlier dialog close.
                    dialogListener ?.onLifeDialogClosed()
                }
            })
            show()
        }
    }
}
