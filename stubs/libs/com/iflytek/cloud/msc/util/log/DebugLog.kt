/*
 * Stand-in for iFlytek MSC's DebugLog (the speech SDK's log switch): when on, the speech
 * stand-ins write what they do to logcat under the tag "MSC".
 */
package com.iflytek.cloud.msc.util.log

import android.util.Log

object DebugLog {
    private var show = false

    @JvmStatic
    fun setShowLog(show: Boolean) {
        this.show = show
    }

    internal fun d(message: String) {
        if (show) Log.d("MSC", message)
    }
}
