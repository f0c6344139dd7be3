/*
 * Mirrors six push-notification switches onto fields of DataServer. initView first copies each
 * stored value into its switch and only afterwards attaches the listener. Because of that order,
 * setting the initial states does not call onCheckedChanged and write the values straight back.
 * From then on each toggle writes its new state immediately to the matching DataServer field, so
 * there is no separate save step.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton

import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.utils.DataServer

import kotlinx.android.synthetic.main.activity_push_setting.*

class PushSettingActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_setting)
        initView()
    }

    private fun initView() {
        tvTitle.text = "推送设置"
        imgBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }

        })
        sprinkling.isChecked = DataServer.mSwitchSprinkling
        illegalUnloading.isChecked = DataServer.mSwitchIllegalUnloading
        deviate.isChecked = DataServer.mSwitchDeviate
        overSpeed.isChecked = DataServer.mSwitchOverSpeed
        message.isChecked = DataServer.mSwitchMessage
        adas.isChecked = DataServer.mSwitchAdas
        sprinkling.setOnCheckedChangeListener(this)
        illegalUnloading.setOnCheckedChangeListener(this)
        deviate.setOnCheckedChangeListener(this)
        overSpeed.setOnCheckedChangeListener(this)
        message.setOnCheckedChangeListener(this)
        adas.setOnCheckedChangeListener(this)
    }

    // One listener serves all six switches, and the view id picks which field to write. A null
    // view or an id matching no branch leaves every field unchanged.
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.sprinkling -> DataServer.mSwitchSprinkling = isChecked
            R.id.illegalUnloading -> DataServer.mSwitchIllegalUnloading = isChecked
            R.id.deviate -> DataServer.mSwitchDeviate = isChecked
            R.id.overSpeed -> DataServer.mSwitchOverSpeed = isChecked
            R.id.message -> DataServer.mSwitchMessage = isChecked
            R.id.adas -> DataServer.mSwitchAdas = isChecked
        }
    }
}
