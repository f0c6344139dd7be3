/*
 * Part of the stand-in for Tencent LiteAV's players (a native network stack and decoder): opens a
 * source off the main thread and answers on the main looper: a VOD source its length in seconds
 * (MediaMetadataRetriever), a live source whether it answers HTTP with 2xx; null means it could
 * not be opened.
 */
package com.tencent.rtmp

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

internal object MediaProbe {
    private val main = Handler(Looper.getMainLooper())

    fun run(task: () -> Int?, answer: (Int?) -> Unit) {
        Thread {
            val result = try { task() } catch (e: Exception) { null }
            main.post { answer(result) }
        }.start()
    }

    fun durationSeconds(url: String): Int? {
        val retriever = MediaMetadataRetriever()
        try {
            if (url.startsWith("http")) retriever.setDataSource(url, HashMap()) else retriever.setDataSource(url)
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { (it / 1000).toInt() }
        } finally {
            retriever.release()
        }
    }

    fun answers(url: String): Int? {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        try {
            return connection.responseCode.takeIf { it in 200..299 }
        } finally {
            connection.disconnect()
        }
    }
}
