/*
 * Holds one page of ADAS alarm records with its paging counters; dataList may be null, so callers
 * must handle a missing list.
 */
package com.jaltelio.driver_client_new.model.response

data class AdasData(
    val dataList: List<AdasDataX>?,
    val pageNumber: Int,
    val pageSize: Int,
    val pageTotal: Int,
    val total: Int
)
