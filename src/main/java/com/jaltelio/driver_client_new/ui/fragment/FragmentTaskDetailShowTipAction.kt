/*
 * A function object that does nothing when invoked, for places that need a () -> Unit callback.
 */
package com.jaltelio.driver_client_new.ui.fragment

internal object FragmentTaskDetailShowTipAction : () -> Unit {
    override fun invoke() {
    }
}
