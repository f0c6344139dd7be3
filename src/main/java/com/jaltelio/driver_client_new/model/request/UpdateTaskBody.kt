/*
 * Task update body where only type is non-null; all other fields may be null.
 */
package com.jaltelio.driver_client_new.model.request

data class UpdateTaskBody(
    var id: String?,
    var orderNo: String?,
    var taskNo: String?,
    var operId: String?,
    var vehicleId: String?,
    var state: String?,
    var type: String,
    )
