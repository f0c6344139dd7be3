/*
 * Guards against double taps: a click within half a second of the last accepted one is fast.
 */
package com.jaltelio.common_library.utils

import android.os.SystemClock

object ViewUtil {

    private const val MIN_CLICK_INTERVAL = 500L

    private var lastClickTime = 0L

    fun isFastClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime in 0 until MIN_CLICK_INTERVAL) {
            return true
        }
        lastClickTime = now
        return false
    }
}
