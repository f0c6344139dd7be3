/*
 * Draws the nodes of a completed task as a timeline, hiding the connector above the first node and
 * below the last so the line runs only between nodes. The item's own fields are not read.
 */
package com.jaltelio.driver_client_new.ui.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.OrderModel

class CompletedTaskNodeAdapter(data: MutableList<OrderModel>) :
    BaseQuickAdapter<OrderModel, BaseViewHolder>(R.layout.activity_completed_task_detail_item_node, data) {

    override fun convert(holder: BaseViewHolder, item: OrderModel) {
        val dividerTop = holder.getView<View>(R.id.dividerTop)
        val dividerBottom = holder.getView<View>(R.id.dividerBottom)
        // Both start shown, so a recycled row keeps no connector hidden for the first or last node.
        dividerTop.visibility = View.VISIBLE
        dividerBottom.visibility = View.VISIBLE
        // Position 0 is checked first, so in a one-item list, where 0 is also size - 1, only the
        // top divider is hidden.
        if (holder.layoutPosition == 0) {
            dividerTop.visibility = View.GONE
        } else if (holder.layoutPosition == data.size - 1) {
            dividerBottom.visibility = View.GONE
        }
    }

}
