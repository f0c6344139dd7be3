/*
 * Stand-in for Tencent LiteAV's TXLivePlayer and ITXLivePlayListener (a live stream player with a
 * native decoder and renderer): no picture is decoded. startPlay reports PLAY_EVT_PLAY_LOADING,
 * opens the stream (an http(s) URL, see MediaProbe) and reports PLAY_EVT_PLAY_BEGIN when it
 * answers (three tries a second apart), else PLAY_ERR_NET_DISCONNECT; stopPlay ends it silently.
 * Events arrive on the main looper.
 */
package com.tencent.rtmp

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.rtmp.ui.TXCloudVideoView

interface ITXLivePlayListener {
    fun onPlayEvent(event: Int, param: Bundle?)
    fun onNetStatus(status: Bundle?)
}

class TXLivePlayer(context: Context?) {
    private val handler = Handler(Looper.getMainLooper())
    private var view: TXCloudVideoView? = null
    private var listener: ITXLivePlayListener? = null
    private var session = 0
    var renderMode = TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION
        private set
    var url: String? = null
        private set
    var playType = -1
        private set
    private var playing = false

    fun setRenderMode(mode: Int) {
        renderMode = mode
    }

    fun setPlayerView(view: TXCloudVideoView?) {
        this.view = view
        view?.playingUrl = url
    }

    fun setPlayListener(listener: ITXLivePlayListener?) {
        this.listener = listener
    }

    fun startPlay(url: String?, type: Int): Int {
        stopPlay(false)
        if (url.isNullOrEmpty()) return -1
        this.url = url
        playType = type
        view?.playingUrl = url
        val current = ++session
        handler.post { if (current == session) listener?.onPlayEvent(TXLiveConstants.PLAY_EVT_PLAY_LOADING, Bundle()) }
        MediaProbe.run({ MediaProbe.answers(url) }) { answer ->
            if (current == session) {
                playing = answer != null
                listener?.onPlayEvent(if (playing) TXLiveConstants.PLAY_EVT_PLAY_BEGIN else TXLiveConstants.PLAY_ERR_NET_DISCONNECT, Bundle())
            }
        }
        return 0
    }

    fun stopPlay(clearLastFrame: Boolean): Int {
        session++
        playing = false
        if (clearLastFrame) view?.playingUrl = null
        return 0
    }

    fun isPlaying(): Boolean = playing

    companion object {
        const val PLAY_TYPE_LIVE_FLV = 1
    }
}
