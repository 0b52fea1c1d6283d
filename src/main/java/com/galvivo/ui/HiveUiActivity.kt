package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.gcp.hivecore.HiveContext

/**
 * The activity the SDK shows its screens and popups on. Whoever launches it draws on it in the callback,
 * which runs again if the activity is recreated, until the activity finishes.
 */
class HiveUiActivity : AppCompatActivity() {
    /** Runs once when this screen finishes, whether closed by its screen, by back or by the system. */
    var onFinish: (() -> Unit)? = null
    private var id = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val orientation = intent.getIntExtra(ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) requestedOrientation = orientation
        id = intent.getIntExtra(ID, 0)
        open += this
        val callback = synchronized(callbacks) { callbacks[id] }
        if (callback == null) finish() else callback(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        open -= this
        if (isFinishing) {
            synchronized(callbacks) { callbacks.remove(id) }
            onFinish?.invoke()
            onFinish = null
        }
    }

    companion object {
        const val ORIENTATION = "hive_ui_activity_orientation"
        private const val ID = "hive_ui_activity_id"
        private val callbacks = HashMap<Int, (HiveUiActivity) -> Unit>()
        private var lastId = 0

        /** The screens created and not yet destroyed (main thread only). */
        internal val open = LinkedHashSet<HiveUiActivity>()

        /** Starts the activity; false when it could not be started (the callback is then dropped). */
        fun launch(activity: Activity?, intent: Intent, callback: (HiveUiActivity) -> Unit): Boolean {
            val context = activity ?: HiveContext.getResourceContext()
            val id = synchronized(callbacks) { (++lastId).also { callbacks[it] = callback } }
            intent.setClass(context, HiveUiActivity::class.java).putExtra(ID, id)
            if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return try {
                context.startActivity(intent)
                true
            } catch (e: Exception) {
                LoggerImpl.w("[HiveUiActivity] launch failed: $e")
                synchronized(callbacks) { callbacks.remove(id) }
                false
            }
        }
    }
}
