/*
 * Holds a list of message items alongside total and unread counts.
 */
package com.jaltelio.driver_client_new.model.response

data class MessageData(
    val list: List<MessageItem>,
    val total: Int,
    val unreadCount: Int
)
