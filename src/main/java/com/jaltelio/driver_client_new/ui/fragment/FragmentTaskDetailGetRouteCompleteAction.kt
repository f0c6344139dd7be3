/*
 * Rx completion action that does nothing when the stream finishes.
 */
package com.jaltelio.driver_client_new.ui.fragment

import io.reactivex.functions.Action

internal object FragmentTaskDetailGetRouteCompleteAction : Action {
    override fun run() {
    }
}
