/*
 * Lets the driver type a reason for taking the vehicle out of service and submit it. A text
 * watcher shows the running character count out of 500. Submit rejects empty text, then sends the
 * reason with state 0 and DataServer.mVehicleId to changeDiverState. On code 1 it posts
 * UpdateAccountStateEvent and shows a tip dialog whose button closes the screen; any other code
 * toasts the server message, and a network error says the request failed.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.View

import com.jaltelio.common_library.interfaces.MyTextWatcher
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.event.UpdateAccountStateEvent
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_stop_veh.*

import org.greenrobot.eventbus.EventBus

class StopVehActivity : BaseActivity(),View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stop_veh)
        initView()
    }

    private fun initView() {
        tvTitle.text = "停运原因"
        imgBack.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)
        etContent.addTextChangedListener(watcher)
    }


    private val watcher: MyTextWatcher = object : MyTextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s!=null){
                // The counter displays the current length, so 12 typed characters show "12/500".
                tvNum.text = s.length.toString() + "/500"
            }
        }
    }


    override fun onClick(v: View?) {
        // The click is ignored whenever ViewUtil.isFastClick() returns true, before any id is
        // checked.
        if (ViewUtil.isFastClick()) return

        when(v?.id){
            R.id.imgBack->onBackPressed()
            R.id.tvSubmit->submit()
        }
    }

    private fun submit() {
        val reason = etContent.text.toString()
        // Only an empty string is rejected here; any other text, including blanks, is passed on
        // unchanged.
        if (TextUtils.isEmpty(reason)){
            toast("请输入停运原因")
            return
        }
        // The entered reason is always sent with state 0.
        doChangeStates(reason,0)
    }


    private var changeStateRequest // 车辆状态切换请求
                : Disposable? = null

    /**
     * 切换状态
     */
    private fun doChangeStates(reason: String, state: Int) {
        // The vehicle comes from DataServer.mVehicleId at call time, and the result is handled on
        // the main thread so the toast and dialog can run.
        changeStateRequest = RetrofitManager.apiOrderHelper.changeDiverState(reason, state, DataServer.mVehicleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                if (it.code == 1) {
                    // 切换成功
                    EventBus.getDefault().post(UpdateAccountStateEvent())
                    // The activity closes only when the dialog's button is pressed, not when the
                    // request succeeds.
                    DialogUtil.showTipDialog(this, "切换成功!","我知道了") { finish() }
                } else {
                    toast(it.message)
                }
            }, Consumer {
                it.printStackTrace()
                toast(DataServer.NETWORK_ERROR_MESSAGE)
            })
        // Cancelled when the screen goes, so no reply opens a dialog on it afterwards.
        addDisposables(changeStateRequest)
    }
}
