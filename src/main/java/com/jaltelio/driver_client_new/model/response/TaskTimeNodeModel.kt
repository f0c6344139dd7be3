/*
 * Wraps a status code and message around a list of TaskTimeNode entries.
 */
package com.jaltelio.driver_client_new.model.response

data class TaskTimeNodeModel(
    val code: Int,
    val list: List<TaskTimeNode>,
    val message: String
)
