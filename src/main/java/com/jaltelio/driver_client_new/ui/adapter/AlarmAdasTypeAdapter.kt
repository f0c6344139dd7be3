/*
 * Shows AlarmTypeData items as tappable text chips and keeps a single choice by writing each
 * item's tag field. A tap mutates the items in the list that was passed in, so the caller's
 * objects carry the selection.
 */
package com.jaltelio.driver_client_new.ui.adapter

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.AlarmTypeData

class AlarmAdasTypeAdapter(list: MutableList<AlarmTypeData>) :
    BaseQuickAdapter<AlarmTypeData, BaseViewHolder>(R.layout.item_alarm_type, list) {

    override fun convert(holder: BaseViewHolder, item: AlarmTypeData) {
        val tvContent = holder.getView<TextView>(R.id.tvContent)
        tvContent.text = item.alarmTypeName
        // Tag 1 marks the selected chip; any other value, including 0, gets the normal style. Both
        // branches set colour and background because recycled rows keep earlier styling.
        if (item.tag == 1) {
            tvContent.setTextColor(Color.parseColor("#0189FF"))
            tvContent.setBackgroundResource(R.drawable.btn_white_5_pressed)
        } else {
            tvContent.setBackgroundResource(R.drawable.btn_white_5)
            tvContent.setTextColor(Color.parseColor("#3F3F3F"))
        }

        //选中
        holder.itemView.setOnClickListener {
            // Every tag is cleared before the tapped one is set, so a tap leaves exactly one item
            // with tag 1. notifyDataSetChanged then rebinds all rows, which removes the style from
            // the previous chip.
            for (typeData in data) {
                typeData.tag = 0
            }
            item.tag = 1
            notifyDataSetChanged()
        }
    }
}
