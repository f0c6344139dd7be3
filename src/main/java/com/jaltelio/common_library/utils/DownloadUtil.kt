/*
 * Downloads a picture (type 1) or a video (type 2) to the app's pictures or movies folder on a
 * background thread, reporting progress and the outcome to the listener from that thread.
 */
package com.jaltelio.common_library.utils

import android.content.Context
import android.os.Environment

import java.io.File
import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request

object DownloadUtil {

    interface OnDownloadListener {
        fun onDownloadSuccess()

        fun onDownloading(progress: Long, total: Long)

        fun onDownloadFailed()
    }

    /**
     * One client is built on first use and shared by every download.
     */
    private val client: OkHttpClient by lazy { OkHttpClient() }

    /**
     * With a null context, the failure is reported at once on the caller's thread, and no worker
     * thread is started.
     */
    fun downLoad(context: Context?, type: Int, url: String, listener: OnDownloadListener) {
        if (context == null) {
            listener.onDownloadFailed()
            return
        }
        // Any type other than 1 goes to the movies folder.
        val folder = if (type == 1) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES
        // If the external files folder is unavailable, the file goes into a subfolder of the
        // internal files dir with the same name.
        val dir = context.getExternalFilesDir(folder) ?: File(context.filesDir, folder)
        Thread {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body
                    // A failed status or a missing body is thrown as an IOException, so it reaches
                    // the same catch and is reported as onDownloadFailed.
                    if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code}")
                    dir.mkdirs()
                    // The name is the last path segment without its query, so a URL ending in
                    // /v/clip.mp4?t=1 saves as clip.mp4, replacing any file of that name; a URL
                    // ending in '/' gets a timestamp name.
                    val name = url.substringAfterLast('/').substringBefore('?').ifEmpty { "download_${System.currentTimeMillis()}" }
                    // contentLength is -1 when the server sends no length, and then onDownloading
                    // receives -1 as total.
                    val total = body.contentLength()
                    var done = 0L
                    File(dir, name).outputStream().use { out ->
                        val input = body.byteStream()
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            done += read
                            // This is called after each chunk of up to 8192 bytes, on the worker
                            // thread, so a listener that touches views must switch threads itself.
                            listener.onDownloading(done, total)
                        }
                    }
                }
                listener.onDownloadSuccess()
            } catch (e: IOException) {
                e.printStackTrace()
                listener.onDownloadFailed()
            }
        }.start()
    }
}
