/*
 * Holds one bound vehicle's fields, all as strings, and derives display text from them: a plate
 * label joined with the self number, and a type label looked up from its code.
 */
package com.jaltelio.driver_client_new.model.response

data class BindVehInfoDataX(
    val emissionStandard: String,
    val emissionStandardStr: String,
    val isOnline: String,
    val netTime: String,
    val plateColor: String,
    val plateColorStr: String,
    val plateNo: String,
    val selfNo: String,
    val serviceEndDate: String,
    val transportCapacity: String,
    val type: String,
    val vehicleId: String,
    val vehicleTypeStr: String
){
    /**
     * For example, plateNo "A1" with selfNo "7" gives "A1 | 7", and an empty selfNo gives just
     * "A1".
     */
    fun getPlantNo():String{
        return if (selfNo.isEmpty()) plateNo else "$plateNo | $selfNo"
    }
    fun getVehType():String{
        // Matching is by exact string, so unlisted codes such as "10" or "11" give an empty label.
        return when(type){
            "1" -> "重型特殊结构货车"
            "2" -> "混凝土搅拌运输车"
            "3" -> "干混砂浆运输车"
            "4" -> "散装水泥运输车"
            "5" -> "小轿车"
            "6" -> "面包车"
            "7" -> "混凝土泵车"
            "8" -> "渣土车"
            "9" -> "其他"
            "12" -> "混凝土搅拌运输车-电"
            else -> ""
        }
    }
}
