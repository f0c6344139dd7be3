/*
 * Error consumer for Rx streams that only prints the stack trace.
 */
package com.jaltelio.driver_client_new.ui.fragment

import io.reactivex.functions.Consumer

internal object FragmentTaskDetailVehPositionErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
