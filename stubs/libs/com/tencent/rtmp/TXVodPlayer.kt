/*
 * Stand-in for Tencent LiteAV's TXVodPlayer and ITXVodPlayListener (an on-demand video player with
 * a native decoder and renderer): no picture is decoded. startPlay opens the source (see
 * MediaProbe) and, once its length is known, reports PLAY_EVT_PLAY_BEGIN, then
 * PLAY_EVT_PLAY_PROGRESS every second of play with EVT_PLAY_PROGRESS / EVT_PLAY_DURATION in
 * seconds, and PLAY_EVT_PLAY_END at the end; a source that cannot be opened gives
 * PLAY_ERR_NET_DISCONNECT. pause and resume stop and restart the clock (a source paused
 * before it began reports its begin on resume), seek moves it and reports
 * the new progress, stopPlay ends it silently. Events arrive on the main looper.
 * Host hook: setMediaDuration(url, seconds) gives a source's length without opening it (a
 * source whose length its MP4 header gives needs none).
 */
package com.tencent.rtmp

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.rtmp.ui.TXCloudVideoView

interface ITXVodPlayListener {
    fun onPlayEvent(player: TXVodPlayer, event: Int, param: Bundle)
    fun onNetStatus(player: TXVodPlayer?, status: Bundle?)
}

class TXVodPlayer(context: Context?) {
    private val handler = Handler(Looper.getMainLooper())
    private var view: TXCloudVideoView? = null
    private var listener: ITXVodPlayListener? = null
    private var session = 0
    private var opened = false
    private var begun = false
    private var duration = 0
    private var position = 0
    var renderMode = TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION
        private set
    var url: String? = null
        private set
    var isPaused = false
        private set

    private val tick = object : Runnable {
        override fun run() {
            position = minOf(duration, position + 1)
            progress()
            if (position >= duration) end() else handler.postDelayed(this, 1000)
        }
    }

    fun setRenderMode(mode: Int) {
        renderMode = mode
    }

    fun setPlayerView(view: TXCloudVideoView?) {
        this.view = view
        view?.playingUrl = url
    }

    fun setVodListener(listener: ITXVodPlayListener?) {
        this.listener = listener
    }

    fun startPlay(url: String?): Int {
        stopPlay(false)
        if (url.isNullOrEmpty()) return -1
        this.url = url
        view?.playingUrl = url
        val current = ++session
        val known = durations[url]
        if (known != null) {
            handler.post { if (current == session) open(known) }
        } else {
            MediaProbe.run({ MediaProbe.durationSeconds(url) }) { seconds -> if (current == session) open(seconds) }
        }
        return 0
    }

    fun pause() {
        isPaused = true
        handler.removeCallbacks(tick)
    }

    fun resume() {
        if (!isPaused) return
        isPaused = false
        if (opened) begin()
    }

    fun seek(seconds: Int) {
        if (!opened) return
        position = seconds.coerceIn(0, duration)
        progress()
        if (position >= duration) end()
    }

    fun stopPlay(clearLastFrame: Boolean): Int {
        session++
        opened = false
        isPaused = false
        handler.removeCallbacks(tick)
        if (clearLastFrame) view?.playingUrl = null
        return 0
    }

    fun isPlaying(): Boolean = opened && !isPaused

    fun getCurrentPlaybackTime(): Float = position.toFloat()

    fun getDuration(): Float = duration.toFloat()

    private fun open(seconds: Int?) {
        if (seconds == null) {
            event(TXLiveConstants.PLAY_ERR_NET_DISCONNECT)
            return
        }
        opened = true
        begun = false
        duration = seconds
        position = 0
        if (!isPaused) begin()
    }

    /** The begin event comes once per source, when play first starts (after a resume if paused before). */
    private fun begin() {
        if (!begun) event(TXLiveConstants.PLAY_EVT_PLAY_BEGIN)
        begun = true
        handler.postDelayed(tick, 1000)
    }

    private fun progress() = event(TXLiveConstants.PLAY_EVT_PLAY_PROGRESS)

    private fun end() {
        handler.removeCallbacks(tick)
        opened = false
        event(TXLiveConstants.PLAY_EVT_PLAY_END)
    }

    private fun event(code: Int) {
        val bundle = Bundle()
        bundle.putInt(TXLiveConstants.EVT_PLAY_PROGRESS, position)
        bundle.putInt(TXLiveConstants.EVT_PLAY_DURATION, duration)
        listener?.onPlayEvent(this, code, bundle)
    }

    companion object {
        private val durations = HashMap<String, Int>()

        @JvmStatic
        fun setMediaDuration(url: String, seconds: Int) {
            durations[url] = seconds
        }
    }
}
