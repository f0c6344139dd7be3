/*
 * Fetches the vehicle bound to the current user once, when the screen is created, and fills the
 * detail fields from the nested response. A response code of 1 fills every field, and any other
 * code shows the server message instead. Back navigation is the only interaction.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.os.Bundle
import android.view.View

import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.response.BindVehInfoModel
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_veh_info.*

class VehInfoActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_veh_info)
        initView()
    }
    private fun initView() {
        imgBack.setOnClickListener(this)
        getBindVehInfo()
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.imgBack -> onBackPressed()
        }
    }
    private fun getBindVehInfo(){
        addDisposables(
            RetrofitManager.apiOrderHelper
                .getVehInfo(DataServer.mUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { showInfo(it) },
                    {
                        it.printStackTrace()
                        toast(DataServer.NETWORK_ERROR_MESSAGE)
                    }
                )
        )
    }
    private fun showInfo(data:BindVehInfoModel){
        if (data.code==1){
            // Every value comes from the doubly nested data.data.data object, and each field gets
            // that object's value as it stands.
            vehNo.text=data.data.data.getPlantNo()
            vehSelf.text=data.data.data.selfNo
            tvVehType.text=data.data.data.getVehType()
            vehColor.text=data.data.data.plateColorStr
            tvStandard.text=data.data.data.emissionStandardStr
            tvEnterTime.text=data.data.data.netTime
            tvEndTime.text=data.data.data.serviceEndDate
            tvOnline.text=data.data.data.isOnline
        }else{
            toast(data.message)
        }
    }
}
