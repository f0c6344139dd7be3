/*
 * Vehicle state payload holding the plate, selfNo, emission, type and capacity fields, plus a
 * display label built from them.
 */
package com.jaltelio.driver_client_new.model.response

data class VehStateData(
    val emissionStandard: Int,
    val emissionStandardStr: String,
    val plateNo: String,
    val selfNo: String,
    val transportCapacity: Double,
    val type: Int,
    val vehicleId: Int,
    val vehicleTypeStr: String
) {
    /**
     * The label falls back to a fixed placeholder when both numbers are empty; for example,
     * plateNo "A1" with selfNo "7" gives "A1 | 7".
     */
    fun getVehNo(): String {
        return when {
            plateNo.isEmpty() && selfNo.isEmpty() -> "未接班"
            selfNo.isNotEmpty() -> "$plateNo | $selfNo"
            else -> plateNo
        }
    }

}
