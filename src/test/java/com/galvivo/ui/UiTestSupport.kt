package com.galvivo.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galvivo.HiveActivity
import com.galvivo.TestSupport
import com.galvivo.configuration.ConfigurationImpl
import java.util.Properties
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the HiveUiActivity intent the SDK sent from the recent activity, as Android would. */
fun openUi(): ActivityController<HiveUiActivity> {
    val from = shadowOf(HiveActivity.recentActivity!!)
    TestSupport.idleUntil { from.peekNextStartedActivity() != null }
    return Robolectric.buildActivity(HiveUiActivity::class.java, from.nextStartedActivity).setup()
        .also { shadowOf(Looper.getMainLooper()).idle() }
}

/** Drives a screen that finished itself through to onDestroy. */
fun ActivityController<HiveUiActivity>.closeFinished() {
    TestSupport.idleUntil { get().isFinishing }
    if (!get().isDestroyed) pause().stop().destroy()
}

fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

fun HiveUiActivity.items(): List<TextView> =
    window.decorView.all().filter { it.id == R.id.hive_device_management_spinner_item }.map { it as TextView }

fun HiveUiActivity.click(text: String) = items().first { it.text.toString() == text }.performClick()

/** Turns on the settings file's exitEventEnabled for this test's app. */
fun exitEvents() {
    ConfigurationImpl.value("appId")
    val values = ConfigurationImpl::class.java.getDeclaredField("values").apply { isAccessible = true }
    (values.get(ConfigurationImpl) as Properties).setProperty("exitEventEnabled", "true")
}
