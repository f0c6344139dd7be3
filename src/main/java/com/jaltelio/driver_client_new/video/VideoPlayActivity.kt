/*
 * Live video of one vehicle: the title shows the plate and self number from the extras, the
 * device's channels come from the server as radio buttons, and choosing one asks the device to
 * push that channel (sendPlayCMD) and plays its live stream. The stream path follows the one the
 * playback screen uses: "0", the device number, "-" and the channel.
 */
package com.jaltelio.driver_client_new.video

import android.os.Bundle
import android.view.View
import android.widget.RadioButton

import com.jaltelio.common_library.utils.StringUtils
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.HistoryVideoModel
import com.jaltelio.driver_client_new.model.response.ChannelModel
import com.jaltelio.driver_client_new.utils.RetrofitManager
import com.tencent.rtmp.ITXLivePlayListener
import com.tencent.rtmp.TXLiveConstants
import com.tencent.rtmp.TXLivePlayer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_video_play.*

class VideoPlayActivity : BaseVideoActivity() {

    // The device number is used both to request the channel list and to build the stream path.
    private var deviceNo = ""

    val mLivePlayer: TXLivePlayer by lazy { TXLivePlayer(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_play)
        deviceNo = intent.getStringExtra("deviceNo") ?: ""
        tvTitle.text = "${intent.getStringExtra("vehNo") ?: ""} ${intent.getStringExtra("vehSelfNo") ?: ""}".trim()
        imgBack.setOnClickListener { onBackPressed() }
        mLivePlayer.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION)
        mLivePlayer.setPlayerView(tXCloudVideoView)
        mLivePlayer.setPlayListener(playListener)
        // A radio button's id is its channel number; NO_ID appears when the selection is cleared,
        // and it must not start playback.
        rgChannel.setOnCheckedChangeListener { _, checkedId -> if (checkedId != View.NO_ID) play(checkedId.toString()) }
        // The request is added to the activity's disposables, so its result is not delivered after
        // they are cleared.
        addDisposables(
            RetrofitManager.apiOrderHelper.getChannelNamesFromDeviceNo(deviceNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showChannels(it) }, { it.printStackTrace() })
        )
    }

    private fun showChannels(model: ChannelModel) {
        // A code other than 1 shows the server message, adds no channel buttons, and so plays
        // nothing.
        if (model.code != 1) {
            toast(model.msg)
            return
        }
        val names = StringUtils.stringToList(model.data.channelNames)
        // At most channelNumber buttons are made, and fewer if the name list is shorter; ids start
        // at 1, so the first name becomes channel "1".
        names.take(model.data.channelNumber).forEachIndexed { index, name ->
            rgChannel.addView(RadioButton(this).apply {
                id = index + 1
                text = name
            })
        }
        // Checking id 1 fires the change listener, so the first channel starts playing without a
        // tap.
        if (rgChannel.childCount > 0) rgChannel.check(1)
    }

    private fun play(channel: String) {
        layLoading.visibility = View.VISIBLE
        // The device is asked to push the channel before the player connects; stopping first makes
        // a channel switch replace the old stream instead of running two.
        sendPlayCMD(deviceNo, channel)
        mLivePlayer.stopPlay(true)
        // For device "123" and channel "2", the path is streamHost + "live/0123-2".
        mLivePlayer.startPlay("${RetrofitManager.streamHost}live/0$deviceNo-$channel", TXLivePlayer.PLAY_TYPE_LIVE_FLV)
    }

    private val playListener = object : ITXLivePlayListener {
        override fun onPlayEvent(event: Int, param: Bundle?) {
            if (event == TXLiveConstants.PLAY_EVT_PLAY_BEGIN) {
                layLoading.visibility = View.GONE
            } else if (event == TXLiveConstants.PLAY_EVT_PLAY_LOADING) {
                layLoading.visibility = View.VISIBLE
            }
        }

        override fun onNetStatus(status: Bundle?) {}
    }

    // These base-class callbacks are left empty, so this screen only plays the live stream.
    override fun onInitSuccess() {}

    override fun onPlaySuccess() {}

    override fun onPauseSuccess() {}

    override fun showHistory(videoModel: HistoryVideoModel?) {}

    override fun onDestroy() {
        super.onDestroy()
        // The player stops and clears its last frame before the video view is released.
        mLivePlayer.stopPlay(true)
        tXCloudVideoView.onDestroy()
    }
}
