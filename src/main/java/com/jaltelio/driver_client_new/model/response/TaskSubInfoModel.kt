/*
 * Pairs a status code and message with a single TaskSubInfoData record, not a list.
 */
package com.jaltelio.driver_client_new.model.response

data class TaskSubInfoModel(
    val code: Int,
    val data: TaskSubInfoData,
    val message: String
)
