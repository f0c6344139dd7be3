/*
 * Binds each task entry to a row of the task list, filling in the task number, construcTime and
 * site name, and colouring a state label by whether the task has been opened.
 */
package com.jaltelio.driver_client_new.ui.adapter

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.TaskListData

class TaskAdapter(data: MutableList<TaskListData>) : BaseQuickAdapter<TaskListData, BaseViewHolder>(R.layout.fragment_task_item_task,data) {
    override fun convert(helper: BaseViewHolder, item: TaskListData) {
        helper.setText(R.id.tvMatNum, item.taskNo)
        helper.setText(R.id.tvBuilderName, item.construcTime)
        helper.setText(R.id.tvSiteName, item.siteName)
        val tvState = helper.getView<TextView>(R.id.tvState)
        // An empty openTime shows the task as not started, in orange. Any non-empty value,
        // whatever it holds, shows it as in progress in the primary colour.
        if (item.openTime.isEmpty()) {
            tvState.text = "未开始"
            tvState.setTextColor(context.resources.getColor(R.color.colorOrange))
        } else {
            tvState.text = "进行中"
            tvState.setTextColor(context.resources.getColor(R.color.colorPrimary))
        }
    }
}
