/*
 * Binds each vehicle alarm record to an alarm row, showing its plate number, an alarm label, the
 * begin time, the over-speed value, the duration and the address.
 */
package com.jaltelio.driver_client_new.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.RecordBean

import java.util.ArrayList

class VehAlarmAdapter(data: ArrayList<RecordBean>):BaseQuickAdapter<RecordBean, BaseViewHolder>(R.layout.item_alarm,data) {
    override fun convert(helper: BaseViewHolder, item: RecordBean) {
        helper.setText(R.id.tv_id,item.plateNo)
        helper.setText(R.id.tv_status,item.type)
        // Codes "1", "8", "3" and "4" get fixed Chinese labels. Any other code falls to the else
        // branch and shows the record's typeName.
        when(item.type){
            "1" -> {
                helper.setText(R.id.tv_status,"超速报警")
            }
            "8" -> {
                helper.setText(R.id.tv_status,"违规卸料")
            }
            "3" -> {
                helper.setText(R.id.tv_status,"洒料报警")
            }
            "4" -> {
                helper.setText(R.id.tv_status,"偏离路线")
            }

            else -> {
                helper.setText(R.id.tv_status,item.typeName)
            }
        }
        helper.setText(R.id.tv_time,item.beginTime)
        // overSpeed is shown as received, with km/h appended.
        helper.setText(R.id.tv_speed,"${item.overSpeed}km/h")
        helper.setText(R.id.tv_cTime,item.duration)
        helper.setText(R.id.tv_address, item.address)
    }
}
