/*
 * Formats and compares date-time strings in the fixed patterns yyyy-MM-dd HH:mm:ss, yyyy-MM-dd and
 * yyyy-MM-dd HH:mm. It also turns epoch millisecond strings into text, labels a date relative to
 * today and formats second counts as clock text. Every method builds its own SimpleDateFormat with
 * the default locale and time zone, so no formatter is shared. Parsing throws ParseException when
 * the input does not start with the expected pattern.
 */
package com.jaltelio.common_library.utils

import android.annotation.SuppressLint

import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/*
 * 日期工具类
*/
object TimeUtils {

    //时间格式化(yyyy-MM-dd HH:mm:ss)
    fun getTime(date: Date): String {
        val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return sdf.format(date)
    }

    //判断开始时间是否小于结束时间（小于（true），大于（false））
    @Throws(ParseException::class)
    fun isStartSmallerThanEnd(start: String, end: String): Boolean {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Strict comparison on the millisecond difference, so equal times give false.
        return simpleDateFormat.parse(start).time - simpleDateFormat.parse(end).time < 0
    }

    //时间格式化(yyyy-MM-dd)
    fun getTime2(date: Date): String {
        val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        return sdf.format(date)
    }

    //判断开始日期是否小于结束日期（小于（true），大于（false））
    @Throws(ParseException::class)
    fun isStartSmallerThanEnd2(start: String, end: String): Boolean {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        return simpleDateFormat.parse(start).time - simpleDateFormat.parse(end).time < 0
    }

    //判断开始时间是否小于结束时间（小于（true），大于（false））
    fun isStartSmallerThanEnd3(start: String, end: String): Boolean {
        // Compares only to the minute, so two times within the same minute count as equal and give
        // false.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        return simpleDateFormat.parse(start).time - simpleDateFormat.parse(end).time < 0
    }

    //获取当前时间
    fun getCurrentTime(): String {
        val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return sdf.format(Date(System.currentTimeMillis()))
    }

    //时间戳转换为时间字符串
    fun getTimeStr(time: String?): String {
        return if (time.isNullOrEmpty()) {
            ""
        } else {
            val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // time must be epoch milliseconds written as digits, otherwise toLong throws
            // NumberFormatException.
            sdf.format(Date(time.toLong()))
        }
    }

    fun getDate(time: String): String {
        if (time.isEmpty()) {
            return ""
        }
        val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Parses the full pattern, then reformats keeping only month and day.
        return SimpleDateFormat("MM-dd").format(sdf.parse(time))

    }

    fun getTime(time: String): String {
        if (time.isEmpty()) {
            return ""
        }
        val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return SimpleDateFormat("HH:mm:ss").format(sdf.parse(time))
    }

    @SuppressLint("SimpleDateFormat")
    fun displayTime(time: String): String {
        if (time.isEmpty()) {
            return ""
        }
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val sdf2 = SimpleDateFormat("yyyy-MM-dd")
        val sdf3 = SimpleDateFormat("HH:mm")
        val curDateStr = sdf.format(Date())
        // Both now and time are cut to midnight by parsing with yyyy-MM-dd, which reads only the
        // leading date of a full time string.
        val curTime = sdf2.parse(curDateStr).time
        val oldTime = sdf2.parse(time).time
        // Whole-day difference, found by dividing each midnight by 86,400,000 ms and subtracting.
        // 0 shows HH:mm, 1 means yesterday and 2 shows the weekday. A future time gives a negative
        // count, which falls to else and returns time unchanged.
        var days = ((curTime / (1000 * 60 * 60 * 24)) - oldTime / (1000 * 60 * 60 * 24)).toInt()
        var result: String = ""
        when (days) {
            0 -> result = sdf3.format(sdf.parse(time))
            1 -> result = "昨天"
            2 -> {
                val calendar = Calendar.getInstance()
                calendar.time = sdf.parse(time)
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
                when (calendar[Calendar.DAY_OF_WEEK]) {
                    1 -> result = "星期日"
                    2 -> result = "星期一"
                    3 -> result = "星期二"
                    4 -> result = "星期三"
                    5 -> result = "星期四"
                    6 -> result = "星期五"
                    7 -> result = "星期六"
                }
            }
            else -> result = time
        }
        return result
    }

    //将秒数转为"xx:xx:xx"的字符串
    fun formatDateTime(mss: Long): String? {
        // mss is a count of seconds. Taking it modulo 86400 first drops whole days, so 90000
        // becomes 3600 and formats as 01:00:00.
        val hours = mss % (60 * 60 * 24) / (60 * 60)
        val minutes = mss % (60 * 60) / 60
        val seconds = mss % 60
        // 3725 gives 01:02:05, 125 gives 02:05 and 5 gives 00:05. The hour field appears only when
        // non-zero.
        return if (hours > 0) {
            DecimalFormat("00").format(hours) + ":" + DecimalFormat("00").format(minutes) + ":" + DecimalFormat(
                "00"
            ).format(seconds);
        } else if (minutes > 0) {
            DecimalFormat("00").format(minutes) + ":" + DecimalFormat("00").format(seconds);
        } else {
            "00:" + DecimalFormat("00").format(seconds);
        }
    }

    //将秒数转为"xx时xx分xx秒"的字符串
    fun formatDateTime2(mss: Long): String? {
        val hours = mss % (60 * 60 * 24) / (60 * 60)
        val minutes = mss % (60 * 60) / 60
        val seconds = mss % 60
        // Same split as formatDateTime, with Chinese unit suffixes: 125 gives 02分05秒 and 5 gives
        // 05秒, with no zero minute field.
        return if (hours > 0) {
            DecimalFormat("00").format(hours) + "时" + DecimalFormat("00").format(minutes) + "分" + DecimalFormat(
                "00"
            ).format(seconds) + "秒";
        } else if (minutes > 0) {
            DecimalFormat("00").format(minutes) + "分" + DecimalFormat("00").format(seconds) + "秒";
        } else {
            DecimalFormat("00").format(seconds) + "秒";
        }
    }

}
