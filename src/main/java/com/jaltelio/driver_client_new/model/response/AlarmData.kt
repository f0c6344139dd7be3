/*
 * Carries alarm records together with a total count; records is a mutable list, so holders can add
 * or remove entries in place.
 */
package com.jaltelio.driver_client_new.model.response

data class AlarmData(
    val records: MutableList<RecordBean>,
    val total: Int
)
