package com.galvivo

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

object TestSupport {
    /** Runs the main looper until [condition] holds; background requests post their answers to it. */
    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
            Thread.sleep(5)
        }
    }
}
