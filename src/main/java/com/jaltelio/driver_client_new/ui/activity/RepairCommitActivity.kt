/*
 * Form for reporting a repair on the current user's vehicle. The header shows the plate number,
 * with the self number appended when present. A watcher keeps a live character count under the
 * description. Submit checks the three fields in order and sends them as a map through the API on
 * an IO thread. On success a tip dialog appears, and its confirm button posts
 * UploadRepairInfoEvent on the default EventBus and closes the screen. A failed result toasts the
 * server message.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.View

import com.jaltelio.common_library.interfaces.MyTextWatcher
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.CommonModel
import com.jaltelio.driver_client_new.model.event.UploadRepairInfoEvent
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_repair_activity.*

import org.greenrobot.eventbus.EventBus

class RepairCommitActivity : BaseActivity(), View.OnClickListener {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repair_activity)
        initView()
    }

    private fun initView() {
        tvTitle.text = "新增报修"
        // Example: plate "A123" with self number "07" shows "A123 | 07". An empty self number
        // shows the plate alone.
        if (!TextUtils.isEmpty(DataServer.mUserPlantSelfNo)) {
            tvVehNO.text = "${DataServer.mUserPlantNo} | ${DataServer.mUserPlantSelfNo}"
        } else {
            tvVehNO.text = DataServer.mUserPlantNo
        }

        imgBack.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
        etDesc.addTextChangedListener(watcher)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgBack -> onBackPressed()
            R.id.btnSubmit -> uploadRepairInfo()
        }
    }

    private fun uploadRepairInfo() {
        val desc = etDesc.text.toString()
        val name = etContract.text.toString()
        val phone = etPhone.text.toString()
        val map = HashMap<String, String>()
        // Stops at the first empty field, so only one toast appears, checked in the order
        // description, contact, then phone. Values are not trimmed, so a field holding only spaces
        // passes.
        when {
            desc.isEmpty() -> {
                toast("请对故障进行描述")
                return
            }
            name.isEmpty() -> {
                toast("请输入联系人")
                return
            }
            phone.isEmpty() -> {
                toast("请输入联系电话")
                return
            }
        }

        loadingDialog.show()
        map["issueDescription"] = desc
        map["contacts"] = name
        map["contactPhone"] = phone
        // The request runs on an IO thread. The result, error and completion callbacks run on the
        // main thread; an error closes the dialog and tells the user.
        addDisposables(RetrofitManager.apiHelper.uploadRepairInfo(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                showResult(it)
            },
                Consumer {
                    it.printStackTrace()
                    loadingDialog.dismiss()
                    toast(DataServer.NETWORK_ERROR_MESSAGE)
                },
                Action {
                    loadingDialog.dismiss()
                })
        )
    }

    private fun showResult(it: CommonModel) {
        if (it.isSuccess()) {
            // The event is posted and the screen closed only when the user confirms the dialog,
            // not when the response arrives.
            DialogUtil.showTipDialog(this, "提交成功!", "确定", {
                EventBus.getDefault().post(UploadRepairInfoEvent())
                finish()
            })
        } else {
            toast(it.msg)
        }
    }

    /**
     * Declared below initView, but property initializers run at construction, before onCreate, so
     * the watcher already exists when it is attached. It only updates the counter; for example, 12
     * characters shows "12/500".
     */
    private val watcher = object : MyTextWatcher {
        override fun afterTextChanged(s: Editable?) {
            s?.let {
                val length = it.length
                etNum.text = "$length/500"
            }
        }
    }

}
