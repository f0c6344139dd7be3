/*
 * A single-choice list of AlarmTypeBean shown as text chips, with the choice stored in each bean's
 * tag field. Tapping a row clears every tag, sets that row's tag to 1 and redraws the list.
 * getSelectedType later reads the chosen bean's type.
 */
package com.jaltelio.driver_client_new.ui.adapter

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.AlarmTypeBean

class AlarmVehTypeAdapter(list: MutableList<AlarmTypeBean>) :
    BaseQuickAdapter<AlarmTypeBean, BaseViewHolder>(R.layout.item_alarm_type, list) {

    override fun convert(holder: BaseViewHolder, item: AlarmTypeBean) {
        val tvContent = holder.getView<TextView>(R.id.tvContent)
        tvContent.text = item.name
        if (item.tag == 1) {
            tvContent.setTextColor(Color.parseColor("#0189FF"))
            tvContent.setBackgroundResource(R.drawable.btn_white_5_pressed)
        } else {
            tvContent.setBackgroundResource(R.drawable.btn_white_5)
            tvContent.setTextColor(Color.parseColor("#3F3F3F"))
        }

        //选中
        holder.itemView.setOnClickListener {
            // Clearing all tags and then marking one keeps the choice exclusive, even if several
            // beans arrived with tag 1.
            for (bean in data) {
                bean.tag = 0
            }
            item.tag = 1
            notifyDataSetChanged()
        }
    }

    /**
     * Scans in list order and returns the type of the first bean whose tag is 1. It returns an
     * empty string when no bean is tagged or the list is empty.
     */
    fun getSelectedType(): String {
        for (bean in data) {
            if (bean.tag == 1) {
                return bean.type
            }
        }
        return ""
    }
}
