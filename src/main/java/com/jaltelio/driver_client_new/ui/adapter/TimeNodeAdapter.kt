/*
 * Renders one node of a task's progress timeline. Each TaskTimeNode's currentState picks a fixed
 * label, and TimeUtils splits one of the node's timestamps into a date text and a time text. For
 * states 1, 3 and 4 the row also shows how long the previous node took. That duration is read from
 * the adapter's data list at the row's layout position minus one, so the list must be ordered with
 * each stage directly after the node whose duration it reports. The first row's top divider is
 * hidden.
 */
package com.jaltelio.driver_client_new.ui.adapter

import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.common_library.utils.TimeUtils
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.TaskTimeNode

/**
 * 任务： 当前状态 0：车辆已安排；
1：已完成生产
2、到达装料口
3、已完成装料
4、到达目的地
5、已签收
6.已拒收
7.终止
8.开始卸料
9.已完成卸料，开始返程
10.任务完成
 */
class TimeNodeAdapter(data: MutableList<TaskTimeNode>) : BaseQuickAdapter<TaskTimeNode, BaseViewHolder>(R.layout.time_item_node,data) {
    override fun convert(helper: BaseViewHolder, item: TaskTimeNode) {
        // currentState is matched as an Int against 0 to 10. A value outside that range matches no
        // branch, so this call sets none of the three text views or the duration view.
        val currentState = item.currentState //当前状态
        val startTime = item.startTime
        val endTime = item.endTime
        val tvDate = helper.getView<TextView>(R.id.tvDate)
        val tvTime = helper.getView<TextView>(R.id.tvTime)
        val tvStateDesc = helper.getView<TextView>(R.id.tvStateDesc)
        // Carries the previous stage's elapsed-time text or is hidden.
        val tvDuration = helper.getView<TextView>(R.id.tvDuration)
        when (currentState) {
            0 -> {
                tvStateDesc.text = "车辆已安排"
                // States 0 and 1 take their date and time from endTime, and every later state uses
                // startTime.
                tvDate.text = TimeUtils.getDate(endTime)
                tvTime.text = TimeUtils.getTime(endTime)
                tvDuration.visibility=View.GONE
            }
            1 -> {
                tvStateDesc.text = "已完成生产"
                tvDate.text = TimeUtils.getDate(endTime)
                tvTime.text = TimeUtils.getTime(endTime)
                // 显示上一节点的耗时
                val position = helper.layoutPosition
                if (position>0){
                    tvDuration.visibility=View.VISIBLE
                    tvDuration.text = "生产耗时${data[position-1].duration}分钟"
                }else{
                    tvDuration.visibility=View.GONE
                }
            }
            2 -> {
                tvStateDesc.text = "到达装料口"
                tvDate.text = TimeUtils.getDate(startTime)
                tvTime.text = TimeUtils.getTime(startTime)
                tvDuration.visibility=View.GONE
            }
            3 -> {
                tvStateDesc.text = "已完成装料，开始运输"
                tvDate.text = TimeUtils.getDate(startTime)
                tvTime.text = TimeUtils.getTime(startTime)
                // Follows the same pattern as state 1. A state-3 node at position 2 reports
                // data[1].duration as the loading time.
                val position = helper.layoutPosition
                if (position>0){
                    tvDuration.visibility=View.VISIBLE
                    tvDuration.text = "装料耗时${data[position-1].duration}分钟"
                }else{
                    tvDuration.visibility=View.GONE
                }
            }
            4 -> {
                tvStateDesc.text = "到达目的地"
                tvDate.text = TimeUtils.getDate(startTime)
                tvTime.text = TimeUtils.getTime(startTime)
                // The state-4 row reports the previous node's duration as the transport time.
                val position = helper.layoutPosition
                if (position>0){
                    tvDuration.visibility=View.VISIBLE
                    tvDuration.text = "运输时长${data[position-1].duration}分钟"
                }else{
                    tvDuration.visibility=View.GONE
                }
            }
            5 -> {
                tvStateDesc.text = "已签收"
                tvDate.text = TimeUtils.getDate(startTime)
                tvTime.text = TimeUtils.getTime(startTime)
                tvDuration.visibility=View.GONE
            }
            6 -> {
                tvStateDesc.text = "已拒收"
                tvDate.text = TimeUtils.getDate(startTime)
                tvTime.text = TimeUtils.getTime(startTime)
                tvDuration.visibility=View.GONE
            }
            7 -> {
                tvStateDesc.text = "已终止"
                tvDate.text = TimeUtils.getDate(startTime)
                tvTime.text = TimeUtils.getTime(startTime)
                tvDuration.visibility=View.GONE
            }
            8 -> {
                tvStateDesc.text = "开始卸料"
                tvDate.text = TimeUtils.getDate(startTime)
                tvTime.text = TimeUtils.getTime(startTime)
                tvDuration.visibility=View.GONE
            }
            9 -> {
                tvStateDesc.text = "已完成卸料,开始返程"
                tvDate.text = TimeUtils.getDate(startTime)
                tvTime.text = TimeUtils.getTime(startTime)
                tvDuration.visibility=View.GONE
            }
            10 -> {
                tvStateDesc.text = "任务完成"
                tvDate.text = TimeUtils.getDate(startTime)
                tvTime.text = TimeUtils.getTime(startTime)
                tvDuration.visibility=View.GONE
            }

        }
        val dividerTop = helper.getView<View>(R.id.dividerTop)
        // Only the node at position 0 has its top divider hidden here; every other row shows it,
        // also when its view was recycled from the first row.
        if (helper.layoutPosition==0){
            dividerTop.visibility=View.GONE
        }else{
            dividerTop.visibility=View.VISIBLE
        }
    }
}
