/*
 * Plain pair of notice and message counts, and not Parcelable.
 */
package com.jaltelio.driver_client_new.model.response

data class MessageCountData(val noticeCount: Int, val msgCount: Int)
