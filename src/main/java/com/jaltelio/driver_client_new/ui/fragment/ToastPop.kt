/*
 * Centered XPopup dialog that shows the given text, or the layout's own text when it is empty, and
 * closes when confirm is tapped.
 */
package com.jaltelio.driver_client_new.ui.fragment

import android.content.Context
import android.text.TextUtils
import android.widget.TextView

import com.lxj.xpopup.core.CenterPopupView
import com.jaltelio.driver_client_new.R

/**
 * 提示弹窗
 */
class ToastPop(context: Context, private var content: String) : CenterPopupView(context) {

    override fun onCreate() {
        super.onCreate()
        if (!TextUtils.isEmpty(content)) {
            findViewById<TextView>(R.id.tv_content).text = content
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dismiss()
        }
    }

    /**
     * The pop_toast layout supplies tv_content and tv_confirm.
     */
    override fun getImplLayoutId() = R.layout.pop_toast
}
