package com.galvivo.example

import com.galvivo.TestSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Runs the example game under Robolectric (`mvn -q test -Pexample`) and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        TestSupport.idleUntil(20000) { activity.done }
        println("\n===== example screen =====\n${activity.status.text}\n==========================")
    }
}
