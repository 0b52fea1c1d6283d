/*
 * Builds the popup's content once, in init, from a params object that the caller fills in
 * beforehand. bindButton turns each optional button into a view that is either hidden or, when
 * clicked, runs the action and then closes the popup. The spacer and the button row are shown or
 * hidden by checking which buttons are set. Editing params after construction does not change the
 * views, though dialogType is read live.
 */
package com.galvivo.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.galvivo.ui.R
import com.galvivo.ui.databinding.HiveDefaultPopupBinding

/**
 * The SDK's popup: a title, a message, up to a main and a sub button, and an optional close button. Each
 * button runs its action and then closes the popup. A BLACKLIST popup shows its message as HTML (links work).
 */
open class HivePopupDialog(context: Context, protected val params: HivePopupDialogParams) : Dialog(context) {
    /**
     * Inflated with no parent view, so the root's width comes from the window layout set below.
     */
    protected val binding: HiveDefaultPopupBinding = HiveDefaultPopupBinding.inflate(LayoutInflater.from(context))
    val dialogType: HivePopupDialogParams.NativeDialogType get() = params.dialogType

    init {
        // Must run before setContentView; the platform rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(binding.root)
        // The transparent window lets the layout's own background show, and MATCH_PARENT by
        // WRAP_CONTENT fills the width while fitting the height to the content.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A touch outside does not close the popup, but the back key can still cancel it because
        // cancelable is left at its default.
        setCanceledOnTouchOutside(false)
        with(binding) {
            hiveDefaultPopupDialogTitle.text = params.title
            if (params.dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST) {
                hiveDefaultPopupDialogTitle.setTextColor(ContextCompat.getColor(context, R.color.hive_blacklist))
                // Legacy HTML mode, and LinkMovementMethod is needed for the anchors in the
                // message to respond to taps.
                hiveDefaultPopupDialogMessage.text = HtmlCompat.fromHtml(params.message, HtmlCompat.FROM_HTML_MODE_LEGACY)
                hiveDefaultPopupDialogMessage.movementMethod = LinkMovementMethod.getInstance()
            } else {
                hiveDefaultPopupDialogMessage.text = params.message
            }
            bindButton(popupButtonMainButton, hiveDefaultPopupDialogMainButton, params.mainButton)
            bindButton(popupButtonSubButton, hiveDefaultPopupDialogSubButton, params.subButton)
            // The spacer only appears when there are two buttons to separate, and the whole row is
            // hidden when neither button is set.
            val both = params.mainButton != null && params.subButton != null
            popupButtonSpace.visibility = if (both) View.VISIBLE else View.GONE
            popupButtonAreaLayout.visibility = if (params.mainButton == null && params.subButton == null) View.GONE else View.VISIBLE
            // The close view acts as both the frame and the label, so a non-blank label replaces
            // the close view's text.
            bindButton(hiveDefaultPopupDialogClose, hiveDefaultPopupDialogClose, params.closeButton)
        }
        // Adds Dialog listeners only for lambdas that are set. Each button's dismiss() therefore
        // reaches dismissListener after the button's action has run.
        params.cancelListener?.let { listener -> setOnCancelListener { listener(it) } }
        params.dismissListener?.let { listener -> setOnDismissListener { listener(it) } }
    }

    /**
     * Passing null hides the frame. A blank label keeps the text from the layout, and a click
     * hands this dialog to the action before dismissing it.
     */
    private fun bindButton(frame: View, label: TextView, button: Pair<String, (DialogInterface) -> Unit>?) {
        if (button == null) {
            frame.visibility = View.GONE
            return
        }
        frame.visibility = View.VISIBLE
        if (button.first.isNotBlank()) label.text = button.first
        frame.setOnClickListener {
            button.second(this)
            dismiss()
        }
    }

    class HivePopupDialogParams {
        var title: String = ""
        var message: String = ""
        var dialogType: NativeDialogType = NativeDialogType.DEFAULT
        var mainButton: Pair<String, (DialogInterface) -> Unit>? = null
        var subButton: Pair<String, (DialogInterface) -> Unit>? = null
        var closeButton: Pair<String, (DialogInterface) -> Unit>? = null
        var cancelListener: ((DialogInterface) -> Unit)? = null
        var dismissListener: ((DialogInterface) -> Unit)? = null

        enum class NativeDialogType { DEFAULT, BLACKLIST }
    }
}
