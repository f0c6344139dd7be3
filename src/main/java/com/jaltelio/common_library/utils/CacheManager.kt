/*
 * Sizes and clears the app's cache folders (internal and external), and formats a byte count
 * for display.
 */
package com.jaltelio.common_library.utils

import android.content.Context

import java.io.File
import java.math.BigDecimal

object CacheManager {

    fun getTotalCacheSize(context: Context): String {
        var size = folderSize(context.cacheDir)
        context.externalCacheDir?.let { size += folderSize(it) }
        return getFormatSize(size)
    }

    fun clearAllCache(context: Context) {
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        context.externalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun folderSize(file: File): Long {
        if (file.isFile) return file.length()
        return file.listFiles()?.sumOf { folderSize(it) } ?: 0L
    }

    /**
     * 1023 gives "1023B", 1536 gives "1.50KB", and so on up to TB.
     */
    fun getFormatSize(size: Long): String {
        if (size < 1024) return "${size}B"
        var value = size.toDouble()
        for (unit in arrayOf("KB", "MB", "GB", "TB")) {
            value /= 1024
            if (value < 1024 || unit == "TB") {
                return BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + unit
            }
        }
        return "${size}B"
    }
}
