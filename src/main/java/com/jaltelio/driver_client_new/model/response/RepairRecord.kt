/*
 * Holds one repair entry: creation time, equipment number, id, issue description and main state.
 */
package com.jaltelio.driver_client_new.model.response

data class RepairRecord(
    val createTime: String,
    val equipmentNo: String,
    val id: Int,
    val issueDescription: String,
    val mainState: Int
)
