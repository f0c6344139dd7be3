/*
 * Reads a response's data field into a typed object with one lazily built Gson, and reads an asset
 * file into a string (null when it cannot be read).
 */
package com.jaltelio.common_library.utils

import android.content.Context
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import org.json.JSONObject

object JsonUtils {

    private val gson by lazy { Gson() }

    fun <T> coverClazz(
        json: String?,
        classOfT: Class<T>?
    ): T {
        val jsonObject = JSONObject(json)
        // A missing data key throws JSONException. An object-valued data is handed to Gson as its
        // JSON text.
        val data = jsonObject.getString("data")
        return gson.fromJson(data, classOfT)
    }

    fun getJson(
        context: Context,
        fileName: String?
    ): String? {
        val stringBuilder = StringBuilder()
        try {
            val assetManager = context.assets
            val bf = BufferedReader(fileName?.let {
                InputStreamReader(
                    assetManager.open(
                        it
                    )
                )
            })
            var line: String?
            bf.use { reader ->
                while (reader.readLine().also { line = it } != null) {
                    stringBuilder.append(line)
                }
            }
        } catch (e: IOException) {
            // A missing or unreadable file gives null, not the part read so far.
            e.printStackTrace()
            return null
        }
        return stringBuilder.toString()
    }
}
