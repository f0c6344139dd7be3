/*
 * Profile screen showing cached user details from DataServer, with entries for changing the
 * password and logging out. Logging out removes the JPush alias and clears DataServer. It then
 * starts LoginActivity in a fresh task, so the signed-in screens cannot be reached again with
 * Back.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import cn.jpush.android.api.JPushInterface

import com.gyf.immersionbar.ImmersionBar
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.utils.DataServer

import kotlinx.android.synthetic.main.activity_driver_info.*

/**
 * 用户信息界面
 */
class DriverInfoActivity : BaseActivity(),View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).reset().init()
        setContentView(R.layout.activity_driver_info)
        initView()
    }


    private fun initView() {
        tvNickName.text = DataServer.mUserName
        tvUserAccount.text = "登录账号 ${DataServer.mUserAccount}"
        // Each document label is overwritten only when its flag is true; otherwise the text from
        // the layout remains.
        if (DataServer.mUserIsIdPhoto){
            tvIdCard.text = "已上传"
        }
        if (DataServer.mUserIsDriverLicense){
            tvDriver.text = "已上传"
        }
        if (DataServer.mUserIsSeniority){
            tvSeniority.text = "已上传"
        }
        tvPhone.text = DataServer.mUserPhone

        imgBack.setOnClickListener(this)
        btnExit.setOnClickListener(this)
        layModPwd.setOnClickListener(this)
    }

    override fun onClick(p0: View?) {
        when(p0?.id){
            R.id.imgBack ->{
                onBackPressed()
            }
            R.id.btnExit ->{
                showExitDialog()
            }
            R.id.layModPwd ->{
                forward(ModPwdActivity::class.java)
            }
        }
    }


    /**
     * 显示退出对话框
     */
    private fun showExitDialog() {
        DialogUtil.showNoTitleDialog(this, "确定要退出登录？", "确定", "取消", {
            // The push alias is removed with sequence 0 before the local session data is cleared.
            JPushInterface.deleteAlias(applicationContext, 0)
            DataServer.clearData()
            val intent = Intent(this, LoginActivity::class.java)
            // The flag assignment replaces any existing flags. CLEAR_TASK, added next, requires
            // NEW_TASK, and together they empty the back stack behind the login screen.
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP;
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }, {
        })
    }
}
