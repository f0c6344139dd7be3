/*
 * Lets the user change their password. Three text watchers each track whether one field (old, new
 * or confirmation) is non-empty, and they set the submit button to full opacity only when all
 * three are filled. Tapping submit hides the keyboard and checks that the new and confirmation
 * entries match. It then sends old and new passwords through an RxJava call on an IO thread and
 * handles the result on the main thread. On success the stored user token is blanked and the login
 * screen replaces the whole task; otherwise the server message is toasted. The opacity change is
 * visual only, since onClick never reads the flags.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.View

import com.jaltelio.common_library.interfaces.MyTextWatcher
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.CommonModel
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_mod_password.*

class ModPwdActivity : BaseActivity(), View.OnClickListener {


    // Shared by all three watchers. Each watcher sets only its own flag but recomputes the alpha
    // from all three. Example: old and new filled, confirmation empty gives 0.5, and typing one
    // character into confirmation gives 1.0.
    private var hasOld = false
    private var hasNew = false
    private var hasNewConfirm = false

    private val mOldTextWatcher = object : MyTextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Reads the field itself rather than s. Clearing the field sets the flag back to false
            // and drops the button to 0.5.
            hasOld = !TextUtils.isEmpty(et_oldPwd.text.toString())
            if (hasOld && hasNew && hasNewConfirm) btn_submit.alpha = 1.0f else btn_submit.alpha = 0.5f
        }
    }

    private val mNewTextWatcher = object : MyTextWatcher {
        override fun afterTextChanged(s: Editable?) {
            hasNew = !TextUtils.isEmpty(et_newPwd.text.toString())
            if (hasOld && hasNew && hasNewConfirm) btn_submit.alpha = 1.0f else btn_submit.alpha = 0.5f
        }
    }

    private val mConfirmTextWatcher = object : MyTextWatcher {
        override fun afterTextChanged(s: Editable?) {
            hasNewConfirm = !TextUtils.isEmpty(et_confirmPwd.text.toString())
            if (hasOld && hasNew && hasNewConfirm) btn_submit.alpha = 1.0f else btn_submit.alpha = 0.5f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mod_password)
        initView()
    }

    private fun initView() {
        tvTitle.text = "修改密码"
        imgBack.setOnClickListener(this)
        btn_submit.setOnClickListener(this)
        et_oldPwd.addTextChangedListener(mOldTextWatcher)
        et_newPwd.addTextChangedListener(mNewTextWatcher)
        et_confirmPwd.addTextChangedListener(mConfirmTextWatcher)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgBack -> onBackPressed()
            R.id.btn_submit -> {
                closeInputKeyboard(v)
                modPassword()
            }
        }
    }

    private fun modPassword() {

        // Exact string comparison, so a trailing space in one field counts as a mismatch. The
        // method returns before the loading dialog is shown.
        if (et_newPwd.text.toString() != et_confirmPwd.text.toString()) {
            toast("两次输入新密码不一致")
            return
        }

        loadingDialog.show()
        val map = HashMap<String, String>()
        map["oldPwd"] = et_oldPwd.text.toString()
        // Taken from the confirmation field, which equals the new-password field once the check
        // above has passed.
        map["newPwd"] = et_confirmPwd.text.toString()
        // The request runs on an IO thread. The success Consumer, error Consumer and completion
        // Action all run on the main thread, where the dialog and views may be touched.
        addDisposables(RetrofitManager.apiLoginHelper.modPassword(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { showModePasswordResult(it) },
                Consumer {
                    it.printStackTrace()
                    loadingDialog.dismiss()
                    toast(DataServer.NETWORK_ERROR_MESSAGE)
                },
                Action { loadingDialog.dismiss() })
        )

    }

    private fun showModePasswordResult(commonModel: CommonModel) {
        if (commonModel.isSuccess()) {
            // The token is blanked before LoginActivity is started.
            DataServer.mUserToken = ""
            val intent = Intent(this, LoginActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes every existing activity in the task, so
            // Back from the login screen cannot return here or to earlier screens.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        } else {
            toast(commonModel.msg)
        }
    }
}
