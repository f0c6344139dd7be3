/*
 * On every call, this sends a new task info request for the fragment's task number and hands the
 * result to fragment.showTaskInfo on the main thread. The Long value it receives is ignored.
 */
package com.jaltelio.driver_client_new.ui.fragment

import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

internal class FragmentTaskDetailGetTaskDetailConsumer(private val fragment: FragmentTaskDetail) : Consumer<Long> {
    override fun accept(t: Long?) {
        // The request still running from the tick before is disposed, and the new Disposable
        // replaces it in fragment.request, so only the latest one can reach the fragment.
        fragment.request?.dispose()
        fragment.request = RetrofitManager.apiOrderHelper
                .getTaskInfo(DataServer.mUserEnterpriseId, fragment.taskNo, DataServer.mVehicleId.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ fragment.showTaskInfo(it) }, { it.printStackTrace() })
    }
}
