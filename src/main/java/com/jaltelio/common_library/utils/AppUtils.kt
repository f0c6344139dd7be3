/*
 * Reads the installed app's version code and name from the package manager.
 */
package com.jaltelio.common_library.utils

import android.content.Context

object AppUtils {

    fun getVersionCode(context: Context?): Int {
        context ?: return 0
        @Suppress("DEPRECATION")
        return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }

    fun getVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
