/*
 * Holds one entry's channel, stream and time fields and formats its time range and size; only
 * isPlaying and tag are mutable.
 */
package com.jaltelio.driver_client_new.model

import com.jaltelio.common_library.utils.CacheManager
import java.text.SimpleDateFormat

data class VideoItem(
    var isPlaying: Boolean,
    var tag: Int,
    val avType: Int,
    val beginTime: String,
    val channelNo: Int,
    val endTime: String,
    val fileSize: Long,
    val storageType: Int,
    val streamType: Int
) {

    // 获取格式化后的时间区间
    fun getTime(): String {
        val inputFormat = SimpleDateFormat("yyyyMMddHHmmss")
        // Prefixing "20" makes a yyMMddHHmmss stamp fit the 14-digit pattern; unparseable text
        // throws ParseException.
        val beginDate = inputFormat.parse("20$beginTime")
        val endDate = inputFormat.parse("20$endTime")

        val outputFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss")
        val formattedBeginTime = outputFormat.format(beginDate)
        val formattedEndTime = outputFormat.format(endDate)
        return "$formattedBeginTime——$formattedEndTime"
    }

    // 获取格式化后的文件大小
    fun getSize(): String {
        // Passes fileSize unchanged to CacheManager for formatting.
        return CacheManager.getFormatSize(fileSize)
    }

}
