/*
 * Shows a splash screen that asks the server for the latest app version and records in DataServer
 * whether an update is needed. After a two-second countdown it routes to the login or main screen.
 * The countdown is started from the error or completion callback, so navigation waits until the
 * version request ends. Login is chosen when the stored token is empty or
 * DataServer.mUserEnterpriseId is 0.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils

import com.gyf.immersionbar.ImmersionBar
import com.jaltelio.common_library.utils.AppUtils
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager
import com.jaltelio.driver_client_new.utils.SPUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class SplashActivity : BaseActivity() {
    /**
     * The token is delegated to SPUtils under key USER_TOKEN with an empty default; onFinish
     * treats an empty value as not logged in.
     */
    val userToken:String by SPUtils("USER_TOKEN","")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).reset().init()
        setContentView(R.layout.activity_splash)
        initView()
    }

    private fun initView() {
        getAppVersion()
    }

    private fun getAppVersion(){
        // Registered through addDisposables, so leaving the splash before the reply cancels it and
        // no countdown starts afterwards.
        addDisposables(RetrofitManager.apiHelper.getNetVersion()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // The update fields are written only when the response reports success; otherwise
                // DataServer keeps whatever values it had.
                if (it.success){
                    // The installed version code is compared with the server's version. For
                    // example, installed 5 and server 6 sets the update URL and content, while 6
                    // against 6 clears mNeedUpdate.
                    if (AppUtils.getVersionCode(this) < it.data.version){
                        DataServer.mNeedUpdate = true
                        DataServer.mUpdateUrl = it.data.apkUrl
                        DataServer.mUpdateContent = it.data.content
                    }else{
                        DataServer.mNeedUpdate = false
                    }
                }
            }, Consumer {
                it.printStackTrace()
                // Starting the timer on error too means navigation still happens when the version
                // request fails.
                countDownTimer.start()
            }, Action {
                countDownTimer.start()
            }))
    }

    /**
     * The timer lasts 2000 ms with 1000 ms ticks that are ignored; only onFinish acts.
     */
    private val countDownTimer: CountDownTimer = object : CountDownTimer(2000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            if (TextUtils.isEmpty(userToken) || DataServer.mUserEnterpriseId==0){
                startActivity(Intent(this@SplashActivity,LoginActivity::class.java))
                // Finishing after startActivity keeps the splash off the back stack in both
                // branches.
                finish()
            }else{
                startActivity(Intent(this@SplashActivity,MainActivity::class.java))
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onFinish from launching a screen after the splash is destroyed.
        countDownTimer.cancel()
    }
}
