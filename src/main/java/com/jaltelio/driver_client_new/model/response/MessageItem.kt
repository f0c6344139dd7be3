/*
 * Describes one message; date, remark and readState are mutable, others fixed.
 */
package com.jaltelio.driver_client_new.model.response

data class MessageItem(
    val content: String,
    var date: String,
    var remark: String,
    val id: String,
    var readState: Int,
    val type: Int
)
