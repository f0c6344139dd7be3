/*
 * Binds each task entry to a row of the task record list, showing its number, start time, site
 * name and cost. It also maps the string code in siteFinishState to a Chinese state label with a
 * colour.
 */
package com.jaltelio.driver_client_new.ui.adapter

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.TaskListData

class TaskRecordAdapter(data: MutableList<TaskListData>) : BaseQuickAdapter<TaskListData, BaseViewHolder>(R.layout.fragment_task_item_record,data) {
    override fun convert(helper: BaseViewHolder, item: TaskListData) {
        helper.setText(R.id.tvMatNum, item.taskNo)
        helper.setText(R.id.tvTaskTime, item.startTime)
        helper.setText(R.id.tvSiteName, item.siteName)
        // costsNum is shown as received, with the yuan unit appended and no number formatting.
        helper.setText(R.id.tvMoney, "${item.costsNum}元")

        val tvState = helper.getView<TextView>(R.id.tvState)
        // The codes are matched as strings. Codes -1 to 3, the states before delivery, are orange.
        // Codes 4 and 5, delivered and signed, use the primary colour. Codes 6 and 7, rejected and
        // terminated, are red. Any other code matches no branch, so this call sets neither the
        // label text nor its colour.
        when (item.siteFinishState) {
            //-1：开始任务 0：生产中；1：待装料；2：装料中；3：运输中；4：已送达；5：已签收；6.已拒收；7.终止
            "-1" -> {
                tvState.text = "开始任务"
                tvState.setTextColor(context.resources.getColor(R.color.colorOrange))
            }
            "0" -> {
                tvState.text = "生产中"
                tvState.setTextColor(context.resources.getColor(R.color.colorOrange))
            }
            "1" -> {
                tvState.text = "待装料"
                tvState.setTextColor(context.resources.getColor(R.color.colorOrange))
            }
            "2" -> {
                tvState.text = "装料中"
                tvState.setTextColor(context.resources.getColor(R.color.colorOrange))
            }
            "3" -> {
                tvState.text = "运输中"
                tvState.setTextColor(context.resources.getColor(R.color.colorOrange))
            }
            "4" -> {
                tvState.text = "已送达"
                tvState.setTextColor(context.resources.getColor(R.color.colorPrimary))
            }
            "5" -> {
                tvState.text = "已签收"
                tvState.setTextColor(context.resources.getColor(R.color.colorPrimary))
            }
            "6" -> {
                tvState.text = "已拒收"
                tvState.setTextColor(context.resources.getColor(R.color.colorRed))
            }
            "7" -> {
                tvState.text = "已终止"
                tvState.setTextColor(context.resources.getColor(R.color.colorRed))
            }
        }


    }
}
