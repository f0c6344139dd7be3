/*
 * Shows a vehicle's details looked up from a scanned QR code and lets the driver take over (bind)
 * or hand over (unbind) that vehicle. initView reads the "url" extra and requests the vehicle
 * info. showInfo fills the views and stores vehicleId, and the confirm button sends that id
 * through bindUnbindVeh. showResult reports the outcome and closes the screen.
 * DataServer.mVehicleId decides the direction of the whole flow: 0 means take over, anything else
 * means hand over.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.event.UpdateAccountStateEvent
import com.jaltelio.driver_client_new.model.response.ResultModel
import com.jaltelio.driver_client_new.model.response.ScanResultModel
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_change_state.*

import org.greenrobot.eventbus.EventBus

/**
 * 接收车辆、交班界面
 */
class ChangeStateActivity : BaseActivity(), View.OnClickListener {

    /**
     * Raw QR payload from the "url" intent extra, passed unchanged to getVehInfoByCode.
     */
    private var url: String? = null

    /**
     * Set by showInfo only when the lookup succeeds. Until then it stays empty, and bindUnbindVeh
     * sends whatever it holds.
     */
    private var vehicleId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_state)
        initView()
    }

    private fun initView() {
        // A mVehicleId of 0 means no vehicle is currently bound, so the screen offers taking over.
        // showInfo and onClick repeat the same test, so all three must stay in agreement.
        if (DataServer.mVehicleId == 0) {
            tvTitle.text = "我要接班"
        } else {
            tvTitle.text = "我要交班"
        }
        imgBack.setOnClickListener(this)
        url = intent.getStringExtra("url")
        getVehInfoByCode(url)
        btnShift.setOnClickListener(this)
    }

    /**
     * 根据车辆二维码获取车辆信息
     */
    private fun getVehInfoByCode(url: String?) {
        // The request runs on the io scheduler and its result is delivered on the main thread. The
        // subscription is tracked through addDisposables. On error the error panel tells the
        // driver the request failed and offers the rescan link.
        addDisposables(
            RetrofitManager.apiOrderHelper.getVehInfoByCode(url).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ model ->
                    showInfo(model)
                }, { e ->
                    e.printStackTrace()
                    layError.visibility = View.VISIBLE
                    tvMsg.text = DataServer.NETWORK_ERROR_MESSAGE
                    tvReScanCode.setOnClickListener(this)
                    toast(DataServer.NETWORK_ERROR_MESSAGE)
                })
        )
    }

    /**
     * 接收车辆/交班
     * @param state 0：接班、1：交班
     */
    private fun bindUnbindVeh(state: Int, type: Int) {
        loadingDialog.show()
        // The button stays disabled while the request is in flight so a second bind or unbind
        // cannot be submitted. Both the success path (showResult) and the error path below
        // re-enable it.
        btnShift.isClickable = false
        btnShift.isEnabled = false
        addDisposables(
            RetrofitManager.apiOrderHelper.bindUnbindVeh(
                DataServer.mUserId,
                state,
                type,
                vehicleId
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ model ->
                    showResult(model)
                }, { e ->
                    e.printStackTrace()
                    loadingDialog.dismiss()
                    btnShift.isClickable = true
                    btnShift.isEnabled = true
                })
        )
    }

    /**
     * 显示操作结果
     */
    private fun showResult(model: ResultModel) {
        loadingDialog.dismiss()
        btnShift.isClickable = true
        btnShift.isEnabled = true
        // A code of 1 means success. Only success posts UpdateAccountStateEvent so that
        // subscribers can refresh the account state. In either case, the dialog's callback closes
        // this screen.
        if (model.code == 1) {
            EventBus.getDefault().post(UpdateAccountStateEvent())
            DialogUtil.showTipDialog(this, "操作成功!", "我知道了") {
                finish()
            }
        } else {
            DialogUtil.showTipDialog(this, model.message, "我知道了") {
                finish()
            }
        }
    }

    /**
     * 显示二维码信息
     */
    private fun showInfo(model: ScanResultModel) {
        if (model.code == 1) {
            rlContent.visibility = View.VISIBLE
            layError.visibility = View.GONE
            // This id is what btnShift later submits to bindUnbindVeh.
            vehicleId = model.data.vehicleId
            tvPlantNo.text = model.data.getTextNo()
            vehID.text = model.data.getSelfNoStr()
            vehType.text = model.data.getVehType()
            tvCount.text = model.data.getCount()
            tvStandard.text = model.data.emissionStandardStr

            if (DataServer.mVehicleId == 0) {
                btnShift.text = "确认接班"
            } else {
                btnShift.text = "确认交班"
            }
            btnShift.visibility = View.VISIBLE
        } else {
            // On failure the details and the action button are hidden and the error panel is
            // shown. The panel uses the server message, or the default prompt if that message is
            // empty. The rescan link gets its listener only here and on a failed lookup.
            tvTitle.text = "扫码二维码"
            btnShift.visibility = View.GONE
            rlContent.visibility = View.GONE
            layError.visibility = View.VISIBLE
            if (model.message.isNotEmpty()) {
                tvMsg.text = model.message
            } else {
                tvMsg.text = "请对准车辆二维码"
            }
            tvReScanCode.setOnClickListener(this)
            toast(model.message)
        }
    }

    override fun onClick(p0: View?) {
        // Debounce: rapid repeated taps on any of the buttons are dropped here.
        if (ViewUtil.isFastClick()) {
            return
        }
        when (p0?.id) {
            R.id.imgBack -> {
                onBackPressed()
            }
            R.id.btnShift -> {
                // State 0 takes over the vehicle and state 1 hands it over. The type argument is
                // always 0 from this screen.
                if (DataServer.mVehicleId == 0) {
                    bindUnbindVeh(0, 0)
                } else {
                    bindUnbindVeh(1, 0)
                }
            }
            R.id.tvReScanCode -> {
                // Finishing after opening the scanner means Back will not return to this stale
                // result.
                startActivity(Intent(this, CaptureActivity::class.java))
                finish()
            }
        }
    }
}
