/*
 * Wraps a task-info response as a code and message with a non-null TaskInfoData payload.
 */
package com.jaltelio.driver_client_new.model.response

data class TaskInfoModel(
    val code: Int,
    val data: TaskInfoData,
    val message: String
)
