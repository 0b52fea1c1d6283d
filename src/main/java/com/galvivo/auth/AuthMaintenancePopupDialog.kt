/*
 * The Builder collects the title, message, dialog type, buttons and listeners into
 * HivePopupDialogParams, keeps the timer in seconds on its own, and create passes both to the
 * dialog. The init block shows the timer area and fills it in only when the timer is positive;
 * with zero or less, the area stays as the base layout sets it.
 */
package com.galvivo.auth

import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.galvivo.ui.R
import com.galvivo.ui.dialog.HivePopupDialog
import java.util.Locale

/** The maintenance and blacklist popup: the SDK popup with a remaining-time line when a timer is set. */
class AuthMaintenancePopupDialog(context: Context, params: HivePopupDialogParams, timer: Int) :
    HivePopupDialog(context, params) {

    init {
        // Later calls to setRemainingTime change the text, but only this block makes the timer
        // area visible.
        if (timer > 0) {
            binding.hiveDefaultPopupDialogTimerArea.visibility = View.VISIBLE
            setRemainingTime(timer)
        }
    }

    /** Shows [seconds] as hours:minutes:seconds. */
    fun setRemainingTime(seconds: Int) {
        // Negative input is clamped to zero, so it shows 00:00:00.
        val s = maxOf(seconds, 0)
        // For example, 3725 seconds gives 01:02:05. Locale.US keeps ASCII digits whatever the
        // device locale, and hours have no cap, so 360000 seconds shows 100:00:00.
        val time = String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        // The formatted time is inserted into the hive_remaining_time string resource rather than
        // shown bare.
        binding.hiveDefaultPopupDialogTimer.text = context.getString(R.string.hive_remaining_time, time)
    }

    class Builder(private val context: Context) {
        private val params = HivePopupDialogParams()
        private var timer = 0

        fun setTitle(title: String) = apply { params.title = title }
        fun setMessage(message: String) = apply { params.message = message }
        fun setTimer(seconds: Int) = apply { timer = seconds }
        fun setDialogType(type: HivePopupDialogParams.NativeDialogType) = apply { params.dialogType = type }
        fun setMainButton(text: String, onClick: (DialogInterface) -> Unit) = apply { params.mainButton = text to onClick }
        fun setSubButton(text: String, onClick: (DialogInterface) -> Unit) = apply { params.subButton = text to onClick }
        fun setCloseButton(text: String, onClick: (DialogInterface) -> Unit) = apply { params.closeButton = text to onClick }
        fun setCancelListener(listener: (DialogInterface) -> Unit) = apply { params.cancelListener = listener }
        fun setDissmissListener(listener: (DialogInterface) -> Unit) = apply { params.dismissListener = listener }
        fun create() = AuthMaintenancePopupDialog(context, params, timer)
    }
}
