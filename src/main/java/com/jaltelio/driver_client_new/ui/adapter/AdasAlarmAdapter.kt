/*
 * Binds each ADAS alarm to a row: plate, alarm type, time, speed, enterprise and place. The text
 * being searched for is shown in the primary colour wherever it appears in the plate or the
 * enterprise name. Tapping a row opens the alarm's detail with its fields as extras.
 */
package com.jaltelio.driver_client_new.ui.adapter

import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.AdasDataX
import com.jaltelio.driver_client_new.ui.activity.AlarmDetailActivity

import java.util.ArrayList

class AdasAlarmAdapter(data: ArrayList<AdasDataX>) : BaseQuickAdapter<AdasDataX, BaseViewHolder>(R.layout.item_adas_alarm, data) {

    /**
     * This is the search text to highlight; an empty value shows plain text.
     */
    private var name = ""

    init {
        // The tapped row's fields are passed to the detail screen as extras, each under its own
        // field name.
        setOnItemClickListener { _, _, position ->
            val item = getItem(position)
            context.startActivity(Intent(context, AlarmDetailActivity::class.java).apply {
                putExtra("alarmNumStr", item.alarmNumStr)
                putExtra("alarmTypeName", item.alarmTypeName)
                putExtra("plateNo", item.plateNo)
                putExtra("enterpriseName", item.enterpriseName)
                putExtra("alarmCarSpeed", item.alarmCarSpeed)
                putExtra("drivingDirection", item.drivingDirection)
                putExtra("alarmDateTime", item.alarmDateTime)
                putExtra("alarmLocation", item.alarmLocation)
            })
        }
    }

    /**
     * This only stores the text, and rows already bound keep their old highlighting until the
     * adapter is told to rebind them.
     */
    fun setName(name: String) {
        this.name = name
    }

    override fun convert(holder: BaseViewHolder, item: AdasDataX) {
        holder.setText(R.id.tv_id, highlight(item.plateNo))
        holder.setText(R.id.tv_status, item.alarmTypeName)
        holder.setText(R.id.tv_time, item.alarmDateTime)
        // The speed is shown as the raw value with "km/h" appended, e.g. 60 becomes "60km/h".
        holder.setText(R.id.tv_speed, "${item.alarmCarSpeed}km/h")
        holder.setText(R.id.tv_enterprise, highlight(item.enterpriseName))
        holder.setText(R.id.tv_address, item.alarmLocation)
    }

    private fun highlight(text: String): CharSequence {
        // Returning early on an empty name also matters for the loop below: indexOf("") keeps
        // returning the same index, so the loop would never end.
        if (name.isEmpty()) return text
        val span = SpannableString(text)
        val color = ContextCompat.getColor(context, R.color.colorPrimary)
        // Matching is case-sensitive, and each search resumes after the previous match, so matches
        // never overlap; for example, name "A1" in "A1A1B" colours 0..2 and 2..4, while "AA" in
        // "AAA" colours only 0..2.
        var start = text.indexOf(name)
        while (start >= 0) {
            span.setSpan(ForegroundColorSpan(color), start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = text.indexOf(name, start + name.length)
        }
        return span
    }
}
