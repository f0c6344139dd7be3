/*
 * Part of the stand-in for Tencent LiteAV's players (a native network stack and decoder): opens a
 * source with plain means off the main thread and answers on the main looper. A VOD source gives
 * its length in seconds (a length the host registered with TXVodPlayer.setMediaDuration first,
 * else MediaMetadataRetriever), a live source whether it answers (HTTP 2xx, or a TCP connect for
 * other schemes, port 1935 by default); null means it could not be opened.
 */
package com.tencent.rtmp

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

internal object MediaProbe {
    private val main = Handler(Looper.getMainLooper())

    fun run(task: () -> Int?, answer: (Int?) -> Unit) {
        Thread {
            val result = try {
                task()
            } catch (e: Exception) {
                null
            }
            main.post { answer(result) }
        }.start()
    }

    fun durationSeconds(url: String): Int? {
        val retriever = MediaMetadataRetriever()
        try {
            if (url.startsWith("http")) retriever.setDataSource(url, HashMap()) else retriever.setDataSource(url)
            val ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: return null
            return (ms / 1000).toInt()
        } finally {
            retriever.release()
        }
    }

    fun answers(url: String): Int? {
        val uri = Uri.parse(url)
        if (uri.scheme == "http" || uri.scheme == "https") {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            try {
                return connection.responseCode.takeIf { it in 200..299 }
            } finally {
                connection.disconnect()
            }
        }
        Socket().use { it.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 1935), 5000) }
        return 0
    }
}
