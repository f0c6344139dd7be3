/*
 * Shows a bottom dialog of wheel pickers that lets the user choose a year and month, then reports
 * that month's first and last moments as text. Five wheels get the same styling from initLoopView,
 * but only the year and month wheels stay visible; the day, hour and minute wheels are filled and
 * positioned yet hidden. Changing the year or month wheel calls changeDay, which refills the day
 * wheel with the right number of days for that month. Tapping the confirm text makes onSureClick
 * build the strings, pass them to the callback set through setResultCallBack, and dismiss the
 * dialog.
 */
package com.jaltelio.driver_client_new.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.jaltelio.common_library.base.BaseBottomDialogFragment
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.driver_client_new.R
import com.zyyoona7.wheel.WheelView
import java.util.ArrayList
import java.util.Calendar

/**
 * bottomMargin is passed unchanged to the base dialog, together with 5 dp converted to pixels.
 */
class MonthPickView(bottomMargin: Int) : BaseBottomDialogFragment(ScreenUtils.dpToPx(5), bottomMargin), View.OnClickListener {
    /**
     * Value lists behind the wheels. A wheel's selectedItemPosition is used as an index into the
     * matching list, so each list's order must match the data order set on its wheel.
     */
    private val yearList = ArrayList<Int>()
    private val monthList = ArrayList<Int>()
    /**
     * There is one day list per possible month length, so the day wheel can be switched between
     * them without rebuilding any list.
     */
    private val dayList28 = ArrayList<Int>()
    private val dayList29 = ArrayList<Int>()
    private val dayList30 = ArrayList<Int>()
    private val dayList31 = ArrayList<Int>()
    private val hourList = ArrayList<Int>()
    private val minuteList = ArrayList<Int>()
    /**
     * Stays null until setResultCallBack is called; with no callback, confirming only dismisses
     * the dialog.
     */
    private var mResultCallBack: ResultCallBack? = null

    fun setResultCallBack(resultCallBack: ResultCallBack) {
        mResultCallBack = resultCallBack
    }

    override fun getLayoutRes(): Int {
        return R.layout.month_pick_view
    }


    /**
     * initView dereferences view!!, so it can only run here, after the layout from getLayoutRes
     * has been inflated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        var loopView: WheelView<*> = view!!.findViewById(R.id.loopView1)
        initLoopView(loopView)
        loopView = view!!.findViewById(R.id.loopView2)
        initLoopView(loopView)
        loopView = view!!.findViewById(R.id.loopView3)
        initLoopView(loopView)
        loopView = view!!.findViewById(R.id.loopView4)
        initLoopView(loopView)
        loopView = view!!.findViewById(R.id.loopView5)
        initLoopView(loopView)
        // The hidden wheels are still filled and given positions below, so changeDay and the
        // listeners work on them as if they were shown.
        view!!.findViewById<WheelView<*>>(R.id.loopView3).visibility = View.GONE
        view!!.findViewById<WheelView<*>>(R.id.loopView4).visibility = View.GONE
        view!!.findViewById<WheelView<*>>(R.id.loopView5).visibility = View.GONE

        view!!.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_sure).setOnClickListener(this)
        val cal = Calendar.getInstance()
        val curYear = cal.get(Calendar.YEAR)
        // Calendar.MONTH counts from zero, so adding 1 gives 1 to 12, which matches the values in
        // monthList.
        val curMonth = cal.get(Calendar.MONTH) + 1
        val curDay = cal.get(Calendar.DAY_OF_MONTH)
        val curHour = cal.get(Calendar.HOUR_OF_DAY)
        val curMinute = cal.get(Calendar.MINUTE)
        // If the current year falls outside 2019 to 2050, the year search further down finds no
        // match and the year wheel keeps its initial position.
        for (year in 2019..2050) {
            yearList.add(year)
        }
        for (month in 1..12) {
            monthList.add(month)
        }
        for (day in 1..28) {
            dayList28.add(day)
        }
        for (day in 1..29) {
            dayList29.add(day)
        }
        for (day in 1..30) {
            dayList30.add(day)
        }
        for (day in 1..31) {
            dayList31.add(day)
        }
        for (hour in 0..23) {
            hourList.add(hour)
        }
        for (minute in 0..59) {
            minuteList.add(minute)
        }
        // The year wheel shows plain numbers. The other wheels show two-digit text, such as month
        // 3 as "03", while the lists keep the numeric values that selected positions map back to.
        view!!.findViewById<WheelView<Int?>>(R.id.loopView1).data = yearList
        view!!.findViewById<WheelView<String?>>(R.id.loopView2).data = monthList.map { String.format("%02d", it) }
        view!!.findViewById<WheelView<String?>>(R.id.loopView4).data = hourList.map { String.format("%02d", it) }
        view!!.findViewById<WheelView<String?>>(R.id.loopView5).data = minuteList.map { String.format("%02d", it) }

        // Chooses the day list from the current month. For February, the leap test uses the year
        // at the year wheel's position at this point.
        when (curMonth) {
            1, 3, 5, 7, 8, 10, 12 -> view!!.findViewById<WheelView<String?>>(R.id.loopView3).data = dayList31.map { String.format("%02d", it) }
            4, 6, 9, 11 -> view!!.findViewById<WheelView<String?>>(R.id.loopView3).data = dayList30.map { String.format("%02d", it) }
            2 -> if (isLeapYear(yearList[view!!.findViewById<WheelView<*>>(R.id.loopView1).selectedItemPosition])) {
                view!!.findViewById<WheelView<String?>>(R.id.loopView3)?.data = dayList29.map { String.format("%02d", it) }
            } else {
                view!!.findViewById<WheelView<String?>>(R.id.loopView3)?.data = dayList28.map { String.format("%02d", it) }
            }
        }
        // Finds the current year and selects it by its index; the same pattern follows for month,
        // hour and minute.
        for (year in yearList) {
            if (year == curYear) {
                view!!.findViewById<WheelView<*>>(R.id.loopView1).setSelectedItemPosition(yearList.indexOf(year), true)
                break
            }
        }
        for (month in monthList) {
            if (month == curMonth) {
                view!!.findViewById<WheelView<*>>(R.id.loopView2).setSelectedItemPosition(monthList.indexOf(month), true)
                break
            }
        }
        for (hour in hourList) {
            if (hour == curHour) {
                view!!.findViewById<WheelView<*>>(R.id.loopView4).setSelectedItemPosition(hourList.indexOf(hour), true)
                break
            }
        }
        for (minute in minuteList) {
            if (minute == curMinute) {
                view!!.findViewById<WheelView<*>>(R.id.loopView5).setSelectedItemPosition(minuteList.indexOf(minute), true)
                break
            }
        }
        // Both listeners pass the day captured when the dialog opened, not the day wheel's current
        // selection, so every year or month change puts the day wheel back on today's day number.
        view!!.findViewById<WheelView<Int?>>(R.id.loopView1).setOnItemSelectedListener { _, _, _ -> changeDay(curDay) }
        view!!.findViewById<WheelView<String?>>(R.id.loopView2).setOnItemSelectedListener { _, _, _ -> changeDay(curDay) }
        // Day positions count from zero, so day 15 becomes position 14.
        view!!.findViewById<WheelView<Int?>>(R.id.loopView3).setSelectedItemPosition(curDay - 1, true)
    }

    /**
     * Looks up the selected month value, not its position, in monthList, and for February also
     * checks the selected year, to choose among the four day lists. For example, February 2024
     * gives 29 entries, "01" to "29".
     */
    private fun changeDay(day: Int) {
        when (monthList[view!!.findViewById<WheelView<*>>(R.id.loopView2).selectedItemPosition]) {
            1, 3, 5, 7, 8, 10, 12 -> view!!.findViewById<WheelView<String?>>(R.id.loopView3).data = dayList31.map { String.format("%02d", it) }
            4, 6, 9, 11 -> view!!.findViewById<WheelView<String?>>(R.id.loopView3).data = dayList30.map { String.format("%02d", it) }
            2 -> if (isLeapYear(yearList[view!!.findViewById<WheelView<*>>(R.id.loopView1).selectedItemPosition])) {
                view!!.findViewById<WheelView<String?>>(R.id.loopView3).data = dayList29.map { String.format("%02d", it) }
            } else {
                view!!.findViewById<WheelView<String?>>(R.id.loopView3).data = dayList28.map { String.format("%02d", it) }
            }
        }
        // Reselects the given day after the data has been replaced, converted to a zero-based
        // position.
        view!!.findViewById<WheelView<Int?>>(R.id.loopView3).setSelectedItemPosition(day - 1, true)
    }

    /**
     * Gives every wheel the same look: four visible rows, curved, not cyclic, with a thin divider
     * and the primary color on the selected row.
     */
    private fun initLoopView(loopView: WheelView<*>) {
        loopView.setTextSize(14f, true)
        loopView.visibleItems = 4
        loopView.setLineSpacing(50f)
        loopView.isShowDivider = true
        loopView.setDividerType(WheelView.DIVIDER_TYPE_FILL)
        loopView.setDividerColor(resources.getColor(R.color.colorDivider))
        loopView.setNormalItemTextColor(resources.getColor(R.color.colorBlack))
        loopView.setSelectedItemTextColor(resources.getColor(R.color.colorPrimary))
        loopView.isCurved = true
        loopView.isCyclic = false
        loopView.setDividerHeight(0.5f, true)
    }

    /**
     * Century years are leap years only when divisible by 400; other years are leap years when
     * divisible by 4. For example, 2000 gives true, 2100 false, 2024 true and 2023 false.
     */
    private fun isLeapYear(year: Int): Boolean {
        return year % 100 == 0 && year % 400 == 0 || year % 100 != 0 && year % 4 == 0
    }

    override fun onClick(v: View?) {
        // Any other id is ignored, and a null view gives a null id, which also does nothing.
        when (v?.id) {
            R.id.tv_cancel -> dismiss()
            R.id.tv_sure -> onSureClick()
        }
    }

    /**
     * The year is padded to four digits and the month to two, for example "2024" and "02".
     */
    private fun onSureClick() {
        val year = String.format("%04d", yearList[view!!.findViewById<WheelView<*>>(R.id.loopView1).selectedItemPosition])
        val month = String.format("%02d", monthList[view!!.findViewById<WheelView<Int?>>(R.id.loopView2).selectedItemPosition])

        // The last day of the selected month goes unpadded into the end time; it is always 28 to
        // 31, so it still has two digits.
        val endDay: Int
        when (monthList[view!!.findViewById<WheelView<*>>(R.id.loopView2).selectedItemPosition]) {
            1, 3, 5, 7, 8, 10, 12 -> endDay = 31
            4, 6, 9, 11 -> endDay = 30
            2 -> endDay = if (isLeapYear(yearList[view!!.findViewById<WheelView<*>>(R.id.loopView1).selectedItemPosition])) 29 else 28
            else -> endDay = 28

        }
        if (mResultCallBack != null) {
            // For February 2024 this passes "2024-02-01 00:00:00", "2024-02-29 23:59:00" and
            // "2024-02". The end time stops at 23:59:00, not 23:59:59.
            mResultCallBack!!.onResultSure("$year-$month-01 00:00:00", "$year-$month-$endDay 23:59:00", "$year-$month")
        }
        // The dialog is dismissed whether or not a callback was set.
        dismiss()
    }

    interface ResultCallBack {

        /**
         * 返回showTime 格式：yyyy-MM
         *
         * @param beginTime 开始时间 有时分秒
         * @param endTime 结束时间 有时分秒
         * @param showTime 传递显示的日期，有年月
         */
        fun onResultSure(beginTime: String, endTime: String, showTime: String)
    }
}
