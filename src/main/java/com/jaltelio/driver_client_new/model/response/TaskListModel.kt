/*
 * Wraps a status code and message around a list of TaskListData entries.
 */
package com.jaltelio.driver_client_new.model.response

data class TaskListModel(
    val code: Int,
    val list: List<TaskListData>,
    val message: String
)
