/*
 * Describes one alarm type by system and type codes and names; only tag is mutable, and several
 * strings may be null.
 */
package com.jaltelio.driver_client_new.model.response

data class AlarmTypeData(
    val alarmSystemCode: String,
    val alarmSystemName: String?,
    val alarmSystemStr: String?,
    val alarmTypeCode: String,
    val alarmTypeName: String,
    val createTime: String?,
    val id: Int,
    var tag: Int,
    val updateTime: String?
)
