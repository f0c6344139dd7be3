/*
 * Converts between a string list and one comma-joined string with no escaping, so items containing
 * commas split apart when converted back.
 */
package com.jaltelio.common_library.utils

/*
 * 字符串转换工具类
*/
object StringUtils {

    fun listToString(stringList: List<String?>?): String? {
        if (stringList == null) {
            return null
        }
        val result = StringBuilder()
        var flag = false
        for (string in stringList) {
            if (flag) {
                result.append(",")
            } else {
                flag = true
            }
            // A null item is appended as the text null.
            result.append(string)
        }
        return result.toString()
    }

    fun stringToList(string: String): List<String> {
        return string.split(",").toList()
    }
}
