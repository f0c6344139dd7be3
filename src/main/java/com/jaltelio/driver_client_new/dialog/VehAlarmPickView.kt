/*
 * Shows a partial-shadow popup that lists four fixed alarm types in a grid. It marks the entry
 * whose code equals the type given to the constructor. The constructor stores that type, and
 * onCreate builds the list and adapter. Reset clears every mark, and confirm dismisses the popup,
 * then hands the adapter's selectedType to the registered callback.
 */
package com.jaltelio.driver_client_new.dialog

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lxj.xpopup.impl.PartShadowPopupView
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.common_library.view.decoration.GridItemDecoration
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.AlarmTypeBean
import com.jaltelio.driver_client_new.ui.adapter.AlarmVehTypeAdapter

class VehAlarmPickView(context: Context, type: String?) : PartShadowPopupView(context) {
    /**
     * The init block assigns this after the initializer runs, so it holds the constructor argument
     * by the time onCreate calls getTypeList.
     */
    private var type: String? = null
    private var mResultCallBack: ResultCallBack? = null
    override fun onCreate() {
        super.onCreate()
        val adapter = AlarmVehTypeAdapter(getTypeList())
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(GridItemDecoration(ScreenUtils.dpToPx(10f)))

        // Sets every tag to 0 in the adapter's own list, then redraws all rows.
        findViewById<TextView>(R.id.tvReset).setOnClickListener {
            for (bean in adapter.data) {
                bean.tag = 0
            }
            adapter.notifyDataSetChanged()
        }
        // Dismisses before the callback fires; with no callback registered, confirm only closes
        // the popup.
        findViewById<TextView>(R.id.tvSure).setOnClickListener { _: View? ->
            dismiss()
            mResultCallBack?.onResultSure(adapter.getSelectedType())
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.alarm_pick_view
    }

    private fun getTypeList(): MutableList<AlarmTypeBean> {
        val list: MutableList<AlarmTypeBean> = ArrayList()
        list.add(AlarmTypeBean("洒料报警", "3", 0))
        list.add(AlarmTypeBean("违规卸料", "8", 0))
        list.add(AlarmTypeBean("偏离路线", "4", 0))
        list.add(AlarmTypeBean("超速报警", "1", 0))
        // Preselect the entry matching the type passed in
        for (bean in list) {
            // Compares code strings exactly, so a null or unmatched type leaves every tag at 0.
            if (bean.type == this.type) {
                bean.tag = 1
            }
        }
        return list
    }

    fun setResultCallBack(resultCallBack: ResultCallBack) {
        mResultCallBack = resultCallBack
    }

    interface ResultCallBack {
        fun onResultSure(result: String)
    }

    init {
        this.type = type
    }
}
