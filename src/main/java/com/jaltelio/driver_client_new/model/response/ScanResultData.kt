/*
 * Holds one scanned vehicle's details and turns them into display text, substituting "--" when the
 * plate, self number or capacity is null or empty.
 */
package com.jaltelio.driver_client_new.model.response

data class ScanResultData(
    val emissionStandard: String,
    val emissionStandardStr: String,
    val plateNo: String?,
    val selfNo: String?,
    val transportCapacity: String?,
    val type: Int,
    val vehicleId: String,
    val vehicleTypeStr: String
) {
    fun getVehType() :String{

        // Maps the numeric type to a fixed label; any code not listed, such as 10 or 11, yields an
        // empty string.
        return when (type) {
            1 -> "重型特殊结构货车"
            2->"混凝土搅拌运输车"
            3->"干混砂浆运输车"
            4->"散装水泥运输车"
            5->"小轿车"
            6->"面包车"
            7->"混凝土泵车"
            8->"渣土车"
            9->"其他"
            12->"混凝土搅拌运输车-电"
            else -> ""
        }
    }

    fun getTextNo(): String {
        if (plateNo.isNullOrEmpty()) return "--"
        return plateNo
    }

    fun getSelfNoStr(): String {
        if (selfNo.isNullOrEmpty()) return "--"
        return selfNo
    }

    fun getCount(): String {
        if (transportCapacity.isNullOrEmpty()) return "--"
        // Appends the cubic-metre unit, so a capacity of "12" shows as "12 m³".
        return "$transportCapacity m³"
    }
}
