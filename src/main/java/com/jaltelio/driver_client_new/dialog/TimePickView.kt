/*
 * Shows a bottom dialog with five wheels for year, month, day, hour and minute, starts them at the
 * current moment, and returns the choice as a "yyyy-MM-dd HH:mm" string. initView builds fixed
 * integer lists, shows them on the wheels as two-digit text, and links the year and month wheels
 * to changeDay so the day wheel always has the right number of days. Sure turns each wheel's
 * selected position back into a value by indexing the matching list, formats the result, sends it
 * to the registered ResultCallBack and dismisses. Cancel only dismisses.
 */
package com.jaltelio.driver_client_new.dialog

import android.os.Bundle
import android.view.View
import com.jaltelio.common_library.base.BaseBottomDialogFragment
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.driver_client_new.R
import com.zyyoona7.wheel.WheelView
import kotlinx.android.synthetic.main.time_pick_view.view.*
import java.util.ArrayList
import java.util.Calendar

/**
 * Passes a fixed 5dp value and the caller's bottomMargin to the base dialog.
 */
class TimePickView(bottomMargin:Int) : BaseBottomDialogFragment(ScreenUtils.dpToPx(5), bottomMargin),
    View.OnClickListener {
    private val yearList = ArrayList<Int>()
    private val monthList = ArrayList<Int>()
    /**
     * Four fixed day lists, one per possible month length, so the day wheel can be swapped to suit
     * the chosen month and year.
     */
    private val dayList31 = ArrayList<Int>()
    private val dayList30 = ArrayList<Int>()
    private val dayList29 = ArrayList<Int>()
    private val dayList28 = ArrayList<Int>()
    private val hourList = ArrayList<Int>()
    private val minuteList = ArrayList<Int>()
    /**
     * Stays null until setResultCallBack is called, and then Sure closes the dialog without
     * reporting anything.
     */
    private var mResultCallBack: ResultCallBack? = null

    interface ResultCallBack {
        fun onResultSure(result: String)

    }

    override fun getLayoutRes(): Int = R.layout.time_pick_view

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        // Wheels 1 to 5 hold year, month, day, hour and minute, in that order.
        val llLoopView1 = requireView().loopView1 as WheelView<Int>
        initLoopView(llLoopView1)
        val llLoopView2 = requireView().loopView2 as WheelView<String>
        initLoopView(llLoopView2)
        val llLoopView3 = requireView().loopView3 as WheelView<Int>
        initLoopView(llLoopView3)
        val llLoopView4 = requireView().loopView4 as WheelView<String>
        initLoopView(llLoopView4)
        val llLoopView5 = requireView().loopView5 as WheelView<String>
        initLoopView(llLoopView5)

        requireView().tv_cancel.setOnClickListener(this)
        requireView().tv_sure.setOnClickListener(this)
        val calendar = Calendar.getInstance()
        val nowYear = calendar.get(Calendar.YEAR)
        val nowMonth = calendar.get(Calendar.MONTH) + 1
        val nowDay = calendar.get(Calendar.DAY_OF_MONTH)
        val nowHour = calendar.get(Calendar.HOUR_OF_DAY)
        val nowMinute = calendar.get(Calendar.MINUTE)
        // Years cover a fixed range, so list index i is year 2019 + i. For example, 2024 is at
        // index 5.
        for (i in 2019..2050) {
            yearList.add(i)
        }
        for (i in 1..12) {
            monthList.add(i)
        }
        for (i in 1..28) {
            dayList28.add(i)
        }
        for (i in 1..29) {
            dayList29.add(i)
        }
        for (i in 1..30) {
            dayList30.add(i)
        }
        for (i in 1..31) {
            dayList31.add(i)
        }

        for (i in 0..23) {
            hourList.add(i)
        }
        for (i in 0..59) {
            minuteList.add(i)
        }

        llLoopView1.setData(yearList)
        // The lists stay as Int so that a wheel position can index them directly. The wheels only
        // show the padded text, such as 3 shown as "03".
        llLoopView2.data = monthList.map { String.format("%02d", it) }
        llLoopView4.data = hourList.map { String.format("%02d", it) }
        llLoopView5.data = minuteList.map { String.format("%02d", it) }
        when (nowMonth) {
            1, 3, 5, 7, 8, 10, 12 -> requireView().loopView3.data =
                dayList31.map { String.format("%02d", it) }
            4, 6, 9, 11 -> requireView().loopView3.data =
                dayList30.map { String.format("%02d", it) }
            2 -> {
                // The year wheel is set to this year only below, so this year is asked directly.
                if (isLeapYear(nowYear)) {
                    requireView().loopView3?.data = dayList29.map { String.format("%02d", it) }
                } else {
                    requireView().loopView3?.data = dayList28.map { String.format("%02d", it) }
                }
            }
        }
        // Selects the entry equal to today's value. If the current year is outside 2019–2050,
        // nothing matches and the year wheel keeps its default position.
        yearList.forEachIndexed { index, i ->
            if (i == nowYear) {
                requireView().loopView1.setSelectedItemPosition(index, true)
            }
        }
        monthList.forEachIndexed { index, i ->
            if (i == nowMonth) {
                requireView().loopView2.setSelectedItemPosition(index, true)
            }
        }

        hourList.forEachIndexed { index, i ->
            if (i == nowHour) {
                requireView().loopView4.setSelectedItemPosition(index, true)
            }
        }
        minuteList.forEachIndexed { index, i ->
            if (i == nowMinute) {
                requireView().loopView5.setSelectedItemPosition(index, true)
            }
        }

        // Any change of year or month rebuilds the day wheel and reselects today's day of month,
        // not the day chosen before.
        requireView().loopView1.setOnItemSelectedListener { _, _, _ ->
            changeDay(nowDay)
        }

        requireView().loopView2.setOnItemSelectedListener { _, _, _ ->
            changeDay(nowDay)
        }
        // Day d sits at position d - 1 because every day list starts at 1.
        requireView().loopView3.setSelectedItemPosition(nowDay - 1, true)

    }

    /**
     * Reads the month from the month wheel position and picks the day list for that month's
     * length. For February it also checks the selected year, so 2024 gets 29 days and 2023 gets
     * 28. It then selects the given day at position day - 1.
     */
    fun changeDay(day: Int) {
        val nowMonth = monthList[requireView().loopView2.selectedItemPosition]
        when {
            nowMonth in listOf(1, 3, 5, 7, 8, 10, 12) -> requireView().loopView3.data =
                dayList31.map { String.format("%02d", it) }
            nowMonth in listOf(4, 6, 9, 11) -> requireView().loopView3.data =
                dayList30.map { String.format("%02d", it) }
            nowMonth == 2 -> {
                if (isLeapYear(yearList[requireView().loopView1.selectedItemPosition])) {
                    requireView().loopView3.data = dayList29.map { String.format("%02d", it) }
                } else {
                    requireView().loopView3.data = dayList28.map { String.format("%02d", it) }
                }
            }
        }
        requireView().loopView3.setSelectedItemPosition(day - 1, true)
    }

    /**
     * Gives all five wheels the same look: four visible rows, curved, not cyclic, with full-width
     * dividers.
     */
    private fun initLoopView(loopView: WheelView<*>) {
        loopView.setTextSize(14f, true)
        loopView.visibleItems = 4
        loopView.setLineSpacing(50f)
        loopView.isShowDivider = true
        loopView.dividerType = WheelView.DIVIDER_TYPE_FILL
        loopView.dividerColor = resources.getColor(R.color.colorDivider)
        loopView.setNormalItemTextColor(resources.getColor(R.color.colorBlack))
        loopView.setSelectedItemTextColor(resources.getColor(R.color.colorPrimary))
        loopView.isCurved = true
        loopView.isCyclic = false
        loopView.setDividerHeight(0.5f, true);
    }


    /**
     * 判断是否是闰年
     */
    private fun isLeapYear(year: Int): Boolean {
        // Uses the Gregorian rule: 2024 and 2000 are leap years and 2100 is not.
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0
    }

    override fun onClick(p0: View?) {
        // Clicks from any other view are ignored.
        when (p0?.id) {
            R.id.tv_cancel -> {
                dismiss()
            }
            R.id.tv_sure -> {
                onSureClick()
            }
        }
    }


    private fun onSureClick() {
        val year = String.format("%04d", yearList[requireView().loopView1.selectedItemPosition])
        val month = String.format("%02d", monthList[requireView().loopView2.selectedItemPosition])
        // Indexing dayList31 works for every month because all day lists start at 1, so position p
        // is always day p + 1. For example, position 4 gives "05".
        val day = String.format("%02d", dayList31[requireView().loopView3.selectedItemPosition])
        val hour = String.format("%02d", hourList[requireView().loopView4.selectedItemPosition])
        val minute = String.format("%02d", minuteList[requireView().loopView5.selectedItemPosition])
        // For example, 2024, 3, 5, 9 and 7 become "2024-03-05 09:07".
        val timeText = "$year-$month-$day $hour:$minute"
        // The result is sent before the dialog is dismissed.
        mResultCallBack?.onResultSure(timeText)
        this.dismiss()
    }

    fun setResultCallBack(resultCallBack: ResultCallBack) {
        this.mResultCallBack = resultCallBack
    }
}
