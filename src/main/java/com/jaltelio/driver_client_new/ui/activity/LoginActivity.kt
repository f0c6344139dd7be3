/*
 * Lets a driver sign in with an account and password, and only after accepting the user agreement
 * and privacy terms. On creation it fills in the last saved account from DataServer and wires the
 * click listeners. It also adds two text watchers that keep the login button enabled only while
 * both fields have text, and shows a privacy dialog on first launch. A login click checks
 * agreement, shows a loading dialog, and posts the credentials on an IO thread. A successful reply
 * stores the token, sets a JPush alias and fetches account info. The profile is copied into
 * DataServer and MainActivity opened only when that second call returns code 1.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View

import cn.jpush.android.api.JPushInterface

import com.gyf.immersionbar.ImmersionBar
import com.jaltelio.common_library.interfaces.MyTextWatcher
import com.jaltelio.common_library.utils.AnimatorUtils
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.LoginModel
import com.jaltelio.driver_client_new.model.response.InfoModel
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager
import com.jaltelio.driver_client_new.utils.show

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_login.*

@Suppress("DEPRECATION")
class LoginActivity : BaseActivity(), View.OnClickListener {

    // 是否有账号密码
    private var hasAccount = false
    // Starts false, so the login button stays disabled until the password field gets text, even
    // when a saved account fills the account field.
    private var hasPwd = false

    // 密码是否可见
    private var openPwd = false

    // Built on first access, so the onDestroy dismiss creates an instance even if login never ran.
    private val dialog: Dialog by lazy {
        DialogUtil.loadingTextDialog(this, "登录中...")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).reset().init()
        setContentView(R.layout.activity_login)
        // Uses the synthetic layout views, so it must run after setContentView.
        initDefaultShowView()
    }

    //初始化默认显示页面
    private fun initDefaultShowView() {
        et_account.setText(DataServer.mUserAccount)
        // Puts the cursor after the filled-in text; an empty saved account gives position 0.
        et_account.setSelection(DataServer.mUserAccount.length)
        et_account.requestFocus()
        // Set by hand because the watchers are added only below, so the setText above does not
        // reach them.
        hasAccount = DataServer.mUserAccount.isNotEmpty()
        if (hasAccount) img_clean.visibility = View.VISIBLE
        et_account.addTextChangedListener(mAccountTextWatcher)
        et_password.addTextChangedListener(mPasswordTextWatcher)
        btn_login.setOnClickListener(this)
        img_clean.setOnClickListener(this)
        layAgreement.setOnClickListener(this)
        tvAgreement.setOnClickListener(this)
        pwd_switch.setOnClickListener(this)
        btn_login.isEnabled = false // 默认不可以点击事件
        // 第一次登录隐私协议弹窗
        if (!DataServer.mReadPrivacyAgreement) {
            // Callbacks in order: the first marks the agreement read and accepted and ticks the
            // box, the second opens AgreementActivity, and the third closes this screen.
            DialogUtil.showPrivacyAgreementDialog(
                this,
                {
                    DataServer.mReadPrivacyAgreement = true
                    DataServer.mAgreePrivacyAgreement = true
                    imgAgreement.setImageResource(R.mipmap.cb_yes)
                },
                {
                    startActivity(Intent(this@LoginActivity, AgreementActivity::class.java))
                },
                {
                    finish()
                }
            )
        }
        // 检查是否勾选用户协议和隐私条款
        if (!DataServer.mAgreePrivacyAgreement) {
            // Shows the saved agreement state each time the screen is created; accepting in the
            // dialog later overrides this image.
            imgAgreement.setImageResource(R.mipmap.cb_no)
        } else {
            imgAgreement.setImageResource(R.mipmap.cb_yes)
        }
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.img_clean -> {
                // Clearing the text fires the account watcher, which hides this icon and disables
                // the login button.
                et_account.setText("")
                hasAccount = false
            }
            R.id.btn_login -> {
                login()
            }
            R.id.layAgreement -> {
                // Flips the saved flag and the checkbox image together so they never disagree.
                if (DataServer.mAgreePrivacyAgreement) {
                    DataServer.mAgreePrivacyAgreement = false
                    imgAgreement.setImageResource(R.mipmap.cb_no)
                } else {
                    DataServer.mAgreePrivacyAgreement = true
                    imgAgreement.setImageResource(R.mipmap.cb_yes)
                }
            }
            R.id.tvAgreement -> forward(AgreementActivity::class.java)

            R.id.pwd_switch -> {
                if (openPwd) {
                    imgPwd.setBackgroundResource(R.mipmap.icon_pwd_close)
                    // Changing the transformation moves the cursor, so it is put back at the end
                    // of the text.
                    et_password.transformationMethod = PasswordTransformationMethod.getInstance()
                    et_password.setSelection(et_password.text.length)
                    openPwd = false
                } else {
                    imgPwd.setBackgroundResource(R.mipmap.icon_pwd_open)
                    et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    et_password.setSelection(et_password.text.length)
                    openPwd = true
                }
            }
        }
    }

    // 登录
    private fun login() {
        // Checked before the dialog is shown, so a refused attempt never shows a spinner.
        if (!DataServer.mAgreePrivacyAgreement) {
            toast("请勾选并同意《用户协议与隐私条款》")
            return
        }
        dialog.show()
        val hashMap = HashMap<String, String>()
        hashMap["loginName"] = et_account.text.toString()
        hashMap["password"] = et_password.text.toString()
        hashMap["loginType"] = "2"
        // Success passes the reply to showLoginResult, an error prints, dismisses and tells, and
        // completion dismisses, so the spinner is already gone while getInfo runs.
        addDisposables(
            RetrofitManager.apiLoginHelper.login(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showLoginResult(it)
                }, {
                    it.printStackTrace()
                    dialog.dismiss()
                    toast(DataServer.NETWORK_ERROR_MESSAGE)
                }, {
                    dialog.dismiss()
                })
        )
    }

    // 展示登录结果
    private fun showLoginResult(loginModel: LoginModel) {
        if (loginModel.success) {
            // The token is stored before getInfo is called.
            DataServer.mUserToken = loginModel.data.token
            val alia = loginModel.data.alias
            // Registers the server-provided alias with JPush using sequence 0.
            JPushInterface.setAlias(applicationContext, 0, alia)
            getInfo()
        } else {
            // Shows the server message and shakes both input rows; the typed values are kept for
            // another try.
            loginModel.msg.show()
            AnimatorUtils.showVibrateAnimator(lay_account)
            AnimatorUtils.showVibrateAnimator(lay_password)
        }
    }

    // On an error the user stays on this screen and is told the request failed.
    private fun getInfo() {
        addDisposables(
            RetrofitManager.apiOrderHelper.getAccountInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showAccountInfo(it)
                }, {
                    it.printStackTrace()
                    toast(DataServer.NETWORK_ERROR_MESSAGE)
                })
        )
    }

    private fun showAccountInfo(it: InfoModel) {
        // Only code 1 counts as success; any other code shows the reply's message as a toast and
        // keeps this screen.
        if (it.code == 1) {
            DataServer.mUserId = it.data.operId
            DataServer.mUserName = it.data.nickname
            DataServer.mUserPlantNo = it.data.plateNo
            DataServer.mUserPlantSelfNo = it.data.selfNo
            DataServer.mUserAccount = it.data.loginName
            DataServer.mUserPhone = it.data.phone
            DataServer.mUserIsIdPhoto = it.data.iSIdPhoto
            DataServer.mUserIsDriverLicense = it.data.isDriverLicense
            DataServer.mUserIsSeniority = it.data.isSeniority
            // When gaoDeY is null or empty, a fixed fallback latitude is stored; gaoDeX is handled
            // the same way for longitude below.
            if (it.data.gaoDeY.isNullOrEmpty()) {
                DataServer.mUserLat = "34.7566100641"
            } else {
                DataServer.mUserLat = it.data.gaoDeY
            }
            if (it.data.gaoDeX.isNullOrEmpty()) {
                DataServer.mUserLon = "113.64964385"
            } else {
                DataServer.mUserLon = it.data.gaoDeX
            }
            DataServer.mUserEnterpriseId = it.data.enterpriseId
            DataServer.mVehicleId = it.data.vehicleId
            DataServer.mVehicleState = it.data.vehicleState
            // A null qrUrl is stored as an empty string.
            DataServer.mVehicleQRCode = it.data.qrUrl ?: ""
            forward(MainActivity::class.java)
            // Finishing means Back from MainActivity does not return to the login form.
            finish()
        } else {
            toast(it.message)
        }
    }

    /**
     * 监听输入框
     */
    private val mAccountTextWatcher = object : MyTextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Reads the field directly rather than s; both hold the same text after the change.
            hasAccount = !TextUtils.isEmpty(et_account.text.toString())
            if (hasAccount) {
                img_clean.visibility = View.VISIBLE
            } else {
                img_clean.visibility = View.GONE
            }
            // Example: account "abc" with an empty password leaves hasPwd false, so the button
            // gets alpha 0.5 and is disabled.
            if (hasAccount && hasPwd) {
                btn_login.alpha = 1f
                btn_login.isEnabled = true
            } else {
                btn_login.alpha = 0.5f
                btn_login.isEnabled = false
            }
        }

    }

    private val mPasswordTextWatcher = object : MyTextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Unlike the account watcher, this one leaves the clear icon alone and only recomputes
            // the button state.
            hasPwd = !TextUtils.isEmpty(et_password.text.toString())
            if (hasAccount && hasPwd) {
                btn_login.alpha = 1f
                btn_login.isEnabled = true
            } else {
                btn_login.alpha = 0.5f
                btn_login.isEnabled = false
            }
        }
    }

    override fun onDestroy() {
        // Dismissed before super so the dialog window does not outlive the activity.
        dialog.dismiss()
        super.onDestroy()
    }

}
