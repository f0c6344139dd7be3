/*
 * A centred XPopup dialog that shows the update notes from a NetVersionModel. "Next" only closes
 * it, while "update" first notifies the registered callback and then closes it.
 */
package com.jaltelio.driver_client_new.view

import android.content.Context
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.NetVersionModel

class UpdateView(context: Context, var netVersionModel: NetVersionModel) : CenterPopupView(context) {

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tv_desc).text = netVersionModel.data.content
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            dismiss()
        }
        // If no callback has been registered, this tap only dismisses the dialog.
        findViewById<TextView>(R.id.tv_update).setOnClickListener {
            resultCallBack?.onResultSure()
            dismiss()
        }
    }

    interface ResultCallBack {
        fun onResultSure()
    }

    private var resultCallBack: ResultCallBack? = null

    fun setResultCallBack(resultCallBack: ResultCallBack) {
        this.resultCallBack = resultCallBack
    }

    /**
     * XPopup inflates this layout, which must contain tv_desc, tv_next and tv_update for the
     * lookups in onCreate.
     */
    override fun getImplLayoutId(): Int {
        return R.layout.update_view
    }

}
