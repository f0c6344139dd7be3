/*
 * Part of the stand-in for Tencent LiteAV's players (a native network stack and decoder): opens a
 * source off the main thread and answers on the main looper: a VOD source its length in seconds
 * (MediaMetadataRetriever, else the MP4 movie header, moov/mvhd), a live source whether it answers
 * HTTP with 2xx within three tries a second apart, as a player reconnects; null means it could not
 * be opened.
 */
package com.tencent.rtmp

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer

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
        val read = try {
            if (url.startsWith("http")) retriever.setDataSource(url, HashMap()) else retriever.setDataSource(url)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { (it / 1000).toInt() }
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
        return read ?: movieSeconds(url)
    }

    /** duration / timescale of the movie header: the top-level boxes are walked into moov to its mvhd. */
    private fun movieSeconds(url: String): Int? {
        val bytes = (if (url.startsWith("http")) URL(url) else File(url).toURI().toURL()).openStream().use { it.readBytes() }
        val data = ByteBuffer.wrap(bytes)
        var at = 0
        while (at + 8 <= bytes.size) {
            val size = data.getInt(at)
            when (String(bytes, at + 4, 4, Charsets.ISO_8859_1)) {
                "moov" -> {
                    at += 8
                    continue
                }
                "mvhd" -> {
                    val v1 = bytes[at + 8].toInt() == 1
                    val duration = if (v1) data.getLong(at + 32) else data.getInt(at + 24).toLong() and 0xffffffffL
                    return (duration / data.getInt(at + if (v1) 28 else 20)).toInt()
                }
            }
            if (size < 8) return null
            at += size
        }
        return null
    }

    fun answers(url: String): Int? {
        repeat(3) { tried ->
            if (tried > 0) Thread.sleep(1000)
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            try {
                connection.responseCode.takeIf { it in 200..299 }?.let { return it }
            } finally {
                connection.disconnect()
            }
        }
        return null
    }
}
