/*
 * Binds a repair record row. The equipment number, creation time and issue description are copied
 * in directly, and the numeric mainState is turned into a status label.
 */
package com.jaltelio.driver_client_new.ui.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.RepairRecord

class RepairAdapter(data: MutableList<RepairRecord>) :
    BaseQuickAdapter<RepairRecord, BaseViewHolder>(R.layout.activity_repair_item, data) {

    override fun convert(holder: BaseViewHolder, item: RepairRecord) {
        val mainState = item.mainState
        val tvState = holder.getView<TextView>(R.id.tvState)
        holder.setText(R.id.tvNumber, item.equipmentNo)
            .setText(R.id.tvTime, item.createTime)
            .setText(R.id.tvDesc, item.issueDescription)
        // States 1 to 4 map to the labels pending, accepted, resolved and closed. Any other value
        // is shown as its number, so a state of 5 displays "5".
        when (mainState) {
            //未处理
            1 -> tvState.text = "未处理"
            //已接单
            2 -> tvState.text = "已接单"
            //已解决
            3 -> tvState.text = "已解决"
            //已关闭
            4 -> tvState.text = "已关闭"
            else -> tvState.text = mainState.toString()
        }
    }

}
