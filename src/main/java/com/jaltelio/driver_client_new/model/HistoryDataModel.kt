/*
 * Holds one page of video items with their count and a serial number.
 */
package com.jaltelio.driver_client_new.model

data class HistoryDataModel(
    val itemCount: Int,
    val items: List<VideoItem>,
    val serialNo: Int
)
