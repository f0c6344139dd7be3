/*
 * Displays the message passed in the "msg" extra for a QR code that was not recognised. Both the
 * back arrow and the rescan link simply close the screen.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.os.Bundle

import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity

import kotlinx.android.synthetic.main.activity_error_code.*

/**
 * 识别错误二维码信息界面
 */
class ErrorCodeActivity : BaseActivity() {

    // This default is always replaced in initView.
    private var msg = "请认准车辆二维码"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error_code)
        initView()
    }

    private fun initView() {
        tvTitle.text = "运输详情"
        // Because of the non-null cast, the caller must supply the "msg" extra.
        msg = intent.getStringExtra("msg") as String
        tvMsg.text = msg

        imgBack.setOnClickListener {
            onBackPressed()
        }
        tvReScanCode.setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
