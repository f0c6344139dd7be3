/*
 * Speech SDK init listener that logs the returned init code under the tag "init code:".
 */
package com.jaltelio.driver_client_new.ui.fragment

import android.util.Log
import com.iflytek.cloud.InitListener

internal object FragmentTaskDetailInitListener : InitListener {
    override fun onInit(code: Int) {
        Log.d("init code:", code.toString())
    }
}
