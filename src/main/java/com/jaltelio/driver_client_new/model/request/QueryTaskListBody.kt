/*
 * Task-list query body: page and limit are required strings, every other filter nullable and
 * mutable.
 */
package com.jaltelio.driver_client_new.model.request

data class QueryTaskListBody(
    var orderNo: String?,
    var page: String,
    var limit: String,
    var taskNo: String?,
    var siteName: String?,
    var weighType: String?,
    var monthTime: String?,
    var state: String?,
    var operId: String?,
    var appType: String?,

    )
