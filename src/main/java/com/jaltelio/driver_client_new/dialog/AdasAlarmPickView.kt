/*
 * A part-shadow popup for picking one alarm type from a grid. onCreate marks the item matching
 * both given codes with tag 1 and binds the list to the adapter. Reset clears every tag. Confirm
 * dismisses the popup and reports the codes of the tagged item to the callback set through
 * setResultCallBack. The items are changed in place, so their tags stay in the caller's list.
 */
package com.jaltelio.driver_client_new.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lxj.xpopup.impl.PartShadowPopupView
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.common_library.view.decoration.GridItemDecoration
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.AlarmTypeData
import com.jaltelio.driver_client_new.ui.adapter.AlarmAdasTypeAdapter

import java.util.ArrayList

/**
 * description: 报警筛选弹框
 */
class AdasAlarmPickView(
    context: Context,
    private var list: ArrayList<AlarmTypeData>,
    private var alarmSystemCode: String, // 选择SystemCode
    private var alarmTypeCode: String // 选择TypeCode
) : PartShadowPopupView(context) {

    override fun getImplLayoutId() = R.layout.alarm_pick_view

    /**
     * This stays null until setResultCallBack is called; while it is null, a confirmed choice is
     * dropped without notice.
     */
    private var mResultCallBack: ResultCallBack? = null

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreate() {
        super.onCreate()
        // Only an item matching both codes is preselected. Tags on other items are left as they
        // were, not reset to 0.
        list.forEach {
            if (it.alarmSystemCode == alarmSystemCode && it.alarmTypeCode == alarmTypeCode) {
                it.tag = 1
            }
        }
        val mAlarmAdasTypeAdapter = AlarmAdasTypeAdapter(list)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAlarmAdasTypeAdapter
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(GridItemDecoration(ScreenUtils.dpToPx(10f)))
        findViewById<TextView>(R.id.tvReset).setOnClickListener {
            mAlarmAdasTypeAdapter.data.forEach {
                // A tag of 0 means unselected; notifyDataSetChanged then redraws the whole grid.
                it.tag = 0
            }
            mAlarmAdasTypeAdapter.notifyDataSetChanged()
        }
        findViewById<TextView>(R.id.tvSure).setOnClickListener {
            // The popup is dismissed first, and the result is still computed and delivered
            // afterwards.
            dismiss()
            var alarmSystemCode = ""
            var alarmTypeCode = ""
            // If several items carry tag 1, the last one in list order wins. If none does, the
            // callback gets the initial values set just above.
            list.forEach {
                if (it.tag == 1) {
                    alarmSystemCode = it.alarmSystemCode
                    alarmTypeCode = it.alarmTypeCode
                }
            }
            mResultCallBack?.onResultSure(alarmSystemCode, alarmTypeCode)
        }


    }

    fun setResultCallBack(resultCallBack:ResultCallBack){
        mResultCallBack = resultCallBack
    }

    interface ResultCallBack{
        fun onResultSure(alarmSystemCode:String, alarmTypeCode:String)
    }
}
