/*
 * On every call, this fetches the vehicle data and passes it to fragment.showLoopContent on the
 * main thread. The Long value is ignored.
 */
package com.jaltelio.driver_client_new.ui.fragment

import com.jaltelio.driver_client_new.utils.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

internal class FragmentTaskDetailVehPositionConsumer(private val fragment: FragmentTaskDetail) : Consumer<Long> {
    override fun accept(t: Long?) {
        // Each call disposes the request still running from the tick before and overwrites
        // fragment.vehRequest with the newest Disposable.
        fragment.vehRequest?.dispose()
        fragment.vehRequest = RetrofitManager.apiHelper.getVehicle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ fragment.showLoopContent(it) }, { it.printStackTrace() })
    }
}
