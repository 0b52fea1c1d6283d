/*
 * Builds a maintenance popup from a MaintenanceModel, records which action the user picked and
 * carries that action out once the dialog closes. The constructor fetches a MaintenanceViewModel
 * scoped to the activity, and setMaintenanceDialog then configures the builder: message text, an
 * optional countdown, blacklist styling, buttons and listeners. Button callbacks and the cancel
 * listener only write the shared action and url fields. The dismiss listener reads those fields
 * and passes them to executeButtonAction, which opens a link, finishes the app or notifies the
 * listener. The show and dismiss methods do nothing when init failed.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.gcp.hivecore.startActivityCatching
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.dialog.HivePopupDialog

/**
 * 점검 팝업
 */
class MaintenanceDialog(
    activity: Activity,
    maintenanceModel:MaintenanceModel,
    listener: OnDismissListener
) {
    /**
     * Together with action, this holds the choice from the latest button press or cancel, and the
     * dismiss listener reads both, so a button callback has to set them before the dismissal runs.
     */
    private var url: String? = null
    /**
     * Left uninitialised when init throws, which is why show, dismiss and the remaining-time
     * observer all check isInitialized first.
     */
    private lateinit var maintenanceDialog: AuthMaintenancePopupDialog
    private var action: MaintenanceActionType = MaintenanceActionType.DONE
    private lateinit var maintenanceViewModel: MaintenanceViewModel

    init {
        // Any failure, including the cast when the activity is not an AppCompatActivity, is only
        // logged, so the dialog stays unbuilt.
        kotlin.runCatching {
            // ViewModelProvider returns the existing ViewModel for this activity if there is one,
            // so after a recreation the stored model and countdown are reused and the Factory's
            // model is used only on first creation.
            maintenanceViewModel = ViewModelProvider(activity as AppCompatActivity, MaintenanceViewModel.Factory(maintenanceModel)).get(MaintenanceViewModel::class.java)

            setMaintenanceDialog(activity, listener)
        }.onFailure {
            LoggerImpl.w("[MaintenanceDialog] init exception: ${it.message}")
        }
    }

    private fun setMaintenanceDialog(activity: Activity, listener: OnDismissListener) {
        val maintenanceModel = maintenanceViewModel.maintenanceModel

        // Seeds action and url from the model, so buttons whose callbacks are empty close the
        // dialog with the model's own action and url.
        action = maintenanceModel.action
        url = maintenanceModel.url

        val builder = AuthMaintenancePopupDialog.Builder(activity)
        val sb = StringBuffer()

        // Both dates must be present for the range to be shown, giving for example "S - E", a
        // blank line, then the message. Otherwise only the message is shown.
        if(maintenanceModel.startDate.isNotBlank() && maintenanceModel.endDate.isNotBlank()){
            sb.append(maintenanceModel.startDate).append(" - ").append(maintenanceModel.endDate).append("\n\n").append(maintenanceModel.message)
        } else {
            sb.append(maintenanceModel.message)
        }

        builder.setTitle(maintenanceModel.title).setMessage(sb.toString()).apply {
            val time = maintenanceViewModel.remainingTime.value
            // A null remaining time counts as 0, so no timer is set. Blacklist dialogs never get a
            // countdown.
            if ((time ?: 0) > 0 && maintenanceModel.dialogType != MaintenanceDialogType.BLACKLIST) {
                this.setTimer(time ?: 0)
                maintenanceViewModel.updateRemainingTime()

                maintenanceViewModel.remainingTime.observe(activity as AppCompatActivity) {
                    // A started activity calls this at once, before the dialog is built; the timer
                    // already shows that value. A negative value means the countdown has run out.
                    // Zero still shows as remaining time.
                    if (!this@MaintenanceDialog::maintenanceDialog.isInitialized) return@observe
                    // A negative value ends the countdown. The dismissal below runs
                    // executeButtonAction with TIMEOVER, which only notifies the listener when
                    // exit events are enabled, so the app is finished here in the other case.
                    if (it < 0) {
                        action = MaintenanceActionType.TIMEOVER
                        maintenanceDialog.dismiss()

                        if (!ConfigurationImpl.exitEventEnabled) Android.finish()
                    } else {
                        maintenanceDialog.setRemainingTime(it)
                    }
                }
            }

            // For blacklist dialogs a non-blank HTML message replaces the plain text built above,
            // including any date range.
            if(maintenanceModel.dialogType == MaintenanceDialogType.BLACKLIST) {
                this.setDialogType(HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST)
                maintenanceModel.htmlMessage?.let { if (it.isNotBlank()) this.setMessage(it) }
            }

            // The customer button switches to OPEN_URL with the customer link. The main button's
            // callback is empty, so it keeps the seeded action.
            if (maintenanceModel.customerButton.isNotBlank() && maintenanceModel.customerLink.isNotBlank()) {
                this.setSubButton(maintenanceModel.customerButton){
                    action = MaintenanceActionType.OPEN_URL
                    url = maintenanceModel.customerLink
                }
                this.setMainButton(maintenanceModel.button){

                }
            } else if(!maintenanceModel.exButtons.isNullOrEmpty()){
                maintenanceModel.exButtons.let {
                    if(it.isNotEmpty()){
                        if(it[0].action == MaintenanceActionType.DONE) {
                            this.setCloseButton(it[0].button) { _ ->
                                action = it[0].action ?: MaintenanceActionType.DONE
                                url = it[0].url
                            }
                        } else if(it.size == 2){
                            this.setSubButton(it[0].button){ _ ->
                                action = it[0].action ?: MaintenanceActionType.DONE
                                url = it[0].url
                            }
                        } else if(it.size == 1){
                            this.setMainButton(it[0].button){ _ ->
                                action = it[0].action ?: MaintenanceActionType.DONE
                                url = it[0].url
                            }
                        }
                    }
                    if(it.size >= 2){
                        if(it.size == 3) {
                            this.setSubButton(it[1].button){ _ ->
                                action = it[1].action ?: MaintenanceActionType.DONE
                                url = it[1].url
                            }
                        } else {
                            this.setMainButton(it[1].button){ _ ->
                                action = it[1].action ?: MaintenanceActionType.DONE
                                url = it[1].url
                            }
                        }
                    }
                    if(it.size == 3) {
                        this.setMainButton(it[2].button){ _ ->
                            action = it[2].action ?: MaintenanceActionType.DONE
                            url = it[2].url
                        }
                    }
                }
            } else {
                // With no extra buttons, DONE gets a close button and any other action gets a main
                // button. Both keep the seeded action and url.
                if(maintenanceModel.action == MaintenanceActionType.DONE){
                    this.setCloseButton(maintenanceModel.button) {

                    }
                } else {
                    this.setMainButton(maintenanceModel.button) {

                    }
                }
            }

            this.setCancelListener { dialog ->
                LoggerImpl.d("maintenanceDialog", "=== onCancel ===")
                // The cancel action is the highest-valued action among the extra buttons, starting
                // from EXIT (2), so only DONE (3) can raise it. For example, with extra buttons
                // OPEN_URL and DONE and a current action of OPEN_URL (1), the action becomes DONE.
                // With no extra buttons, a seeded OPEN_URL becomes EXIT.
                var type: MaintenanceActionType = MaintenanceActionType.EXIT

                maintenanceModel.exButtons?.forEach {
                    if(it.action != null && type.value < it.action!!.value){
                        type = it.action!!
                    }
                }
                // 현재 액션보다 값이 큰 경우에만 취소 액션으로 교체
                if (action.value < type.value) {
                    action = type
                }
            }

            this.setDissmissListener {
                // Every way of closing the dialog (button, cancel, timeout or dismiss()) ends here
                // and runs whatever action currently holds.
                LoggerImpl.d("maintenanceDialog", "=== onDismiss ===")
                executeButtonAction(activity, action, url, listener)
            }
        }

        maintenanceDialog = builder.create()
    }

    fun show() {
        // Posting to the main looper lets show() be called from any thread. The dialog may be
        // unbuilt when init failed.
        Handler(Looper.getMainLooper()).post {
            if (this::maintenanceDialog.isInitialized) maintenanceDialog.show()
        }
    }

    /**
     * Does nothing when no dialog was built.
     */
    fun dismiss() {
        if (this::maintenanceDialog.isInitialized) {
            maintenanceDialog.dismiss()
        }
    }

    /**
     * Except for DONE, each branch follows the same rule: when exit events are enabled and a
     * listener exists, it resets the memory of AuthImpl and AuthV4Impl and reports the action.
     * Otherwise it finishes the app, except for TIMEOVER, which the observer already finished.
     */
    private fun executeButtonAction(
        activity: Activity,
        actionType: MaintenanceActionType,
        url: String?,
        listener: OnDismissListener?
    ) {
        LoggerImpl.w("[MaintenanceDialog] executeButtonAction - actionType : $actionType")
        when (actionType) {
            MaintenanceActionType.TIMEOVER -> {
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(
                        maintenanceDialog,
                        MaintenanceActionType.TIMEOVER
                    )
                }
            }
            MaintenanceActionType.OPEN_URL -> {
                // A null or blank url skips opening the link, but the exit or notification that
                // follows still runs.
                url?.let {
                    if (it.isNotBlank()) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivityCatching(intent) {

                        }
                    }
                }

                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(
                        maintenanceDialog,
                        MaintenanceActionType.OPEN_URL
                    )
                } else {
                    Android.finish()
                }
            }
            MaintenanceActionType.EXIT -> {
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, MaintenanceActionType.EXIT)
                } else {
                    Android.finish()
                }
            }
            MaintenanceActionType.DONE -> {
                // DONE leaves the app running and only reports a plain dismissal.
                listener?.onDismiss(maintenanceDialog)
            }
            else -> {
                // Covers UNDEFINED, which the listener receives as EXIT.
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, MaintenanceActionType.EXIT)
                } else {
                    Android.finish()
                }
            }
        }
    }

    /**
     * The cancel listener ranks actions by value. findValue maps the codes 0 to 3 back to actions
     * and returns null for anything else, including -1.
     */
    enum class MaintenanceActionType(val value: Int) {
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        /**
         * Returns the numeric code as text, for example EXIT gives "2".
         */
        fun getStringValue(): String {
            return this.value.toString()
        }

        companion object {
            fun findValue(value: Int): MaintenanceActionType? {
                return when (value) {
                    0 -> TIMEOVER
                    1 -> OPEN_URL
                    2 -> EXIT
                    3 -> DONE
                    else -> null
                }
            }
        }
    }

    enum class MaintenanceDialogType(val value: Int) {
        UNDEFINED(-1),
        DEFAULT(0),
        BLACKLIST(1);

        fun getStringValue(): String {
            return this.value.toString()
        }

        companion object {
            /**
             * Returns DEFAULT for 0, BLACKLIST for 1 and null for any other code, including
             * UNDEFINED's -1.
             */
            fun findValue(value: Int): MaintenanceDialogType? {
                return when (value) {
                    0 -> DEFAULT
                    1 -> BLACKLIST
                    else -> null
                }
            }
        }
    }

    /**
     * Empty-string defaults mean absent: customer button, customer link and dates are used only
     * when not blank.
     */
    class MaintenanceModel(
        val title: String,
        val message: String,
        val htmlMessage: String? = null,
        val button: String,
        val action: MaintenanceActionType,
        val url: String,
        val remainingTime: Int,
        val customerButton: String = "",
        val customerLink: String = "",
        val startDate: String = "",
        val endDate: String = "",
        val exButtons: List<MaintenanceExtraButton>? = null,
        val dialogType: MaintenanceDialogType = MaintenanceDialogType.UNDEFINED
    )

    /**
     * A null action falls back to DONE when the button is pressed and is skipped when the cancel
     * action is ranked.
     */
    class MaintenanceExtraButton(var action: MaintenanceActionType?, var url: String, var button: String)

    /**
     * onDismiss is called for DONE. onDismissWithButtonAction is called for every other action,
     * but only when exit events are enabled.
     */
    interface OnDismissListener : DialogInterface.OnDismissListener {
        fun onDismissWithButtonAction(
            dialog: DialogInterface,
            buttonAction: MaintenanceActionType
        )
    }
}
