/*
 * Binds each MessageItem row. A numeric type code picks a fixed category label, readState controls
 * an unread marker, and the content and a formatted date fill the remaining fields. Codes 1 to 8
 * are alarm and reminder kinds, and codes 25 to 27 are order, task and announcement notices. Every
 * row uses the same layout; only the texts and the marker's visibility change.
 */
package com.jaltelio.driver_client_new.ui.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.common_library.utils.TimeUtils
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.MessageItem

class MessageAdapter(data: MutableList<MessageItem>) :
    BaseQuickAdapter<MessageItem, BaseViewHolder>(R.layout.item_activity_message, data) {
    override fun convert(holder: BaseViewHolder, item: MessageItem) {
        // A code without a branch here clears tvType, so a recycled row keeps no earlier label.
        when (item.type) {
            //超速报警
            1 -> {
                holder.setText(R.id.tvType, "超速报警")
            }
            //违反管控
            2 -> {
                holder.setText(R.id.tvType, "违反管控")
            }
            //洒料报警
            3 -> {
                holder.setText(R.id.tvType, "洒料报警")
            }
            //偏离路线
            4 -> {
                holder.setText(R.id.tvType, "偏离路线")
            }
            //企业备案
            5 -> {
                holder.setText(R.id.tvType, "企业备案")
            }
            //通行证
            6 -> {
                holder.setText(R.id.tvType, "通行证")
            }
            //砂浆罐报警
            7 -> {
                holder.setText(R.id.tvType, "砂浆罐报警")
            }
            //平台临期提醒
            8 -> {
                holder.setText(R.id.tvType, "平台临期提醒")
            }
            //订单通知
            25 -> {
                holder.setText(R.id.tvType, "订单通知")
            }
            //任务通知
            26 -> {
                holder.setText(R.id.tvType, "任务通知")
            }
            //公告
            27 -> {
                holder.setText(R.id.tvType, "公告")
            }
            else -> {
                holder.setText(R.id.tvType, "")
            }
        }
        val imgUnRead = holder.getView<ImageView>(R.id.imgUnRead)
        // Only readState 0 shows the unread marker; any other value hides it. Both branches set
        // visibility, so a recycled row never keeps the marker from an earlier item.
        if (item.readState == 0) {
            imgUnRead.visibility = View.VISIBLE
        } else {
            imgUnRead.visibility = View.GONE
        }
        // setText returns the holder, which allows the content and time calls to be chained.
        holder.setText(R.id.tvContent, item.content)
            .setText(R.id.tvTime, TimeUtils.displayTime(item.date))
    }
}
