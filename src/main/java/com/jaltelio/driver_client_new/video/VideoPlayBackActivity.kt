/*
 * Plays back recorded video segments from one vehicle device. It shows a channel picker, a list of
 * segments for the chosen channel, and a player with play, refresh and full-screen controls. The
 * device, vehicle labels and time range come from the launching intent, and the channel labels are
 * loaded from the device number. Picking a channel clears the list and asks for that channel's
 * history, which showHistory then fills in. Tapping a segment, the play button or the refresh
 * button calls playHistoryVideo and then starts one FLV stream built from deviceNo and channel, so
 * only one segment plays at a time.
 */
package com.jaltelio.driver_client_new.video

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.common_library.utils.StringUtils
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.HistoryDataModel
import com.jaltelio.driver_client_new.model.HistoryVideoModel
import com.jaltelio.driver_client_new.model.VideoItem
import com.jaltelio.driver_client_new.model.response.ChannelModel
import com.jaltelio.driver_client_new.utils.RetrofitManager
import com.tencent.rtmp.ITXLivePlayListener
import com.tencent.rtmp.TXLiveConstants
import com.tencent.rtmp.TXLivePlayer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_video_play_back.*

class VideoPlayBackActivity : BaseVideoActivity() {
    // Checked by the refresh button to ignore taps while this is true. No code shown here sets it
    // to true.
    private var isPlaying = false
    // The start and end of the time range passed to getHistoryList for every channel. Both default
    // to "" when the intent lacks them.
    private var startTime = ""
    private var endTime = ""
    // Identifies the device in every history, play and pause request and in the stream path.
    var deviceNo = ""
    // Kept as the text "1" to "6", not as a number, because it goes straight into request
    // arguments and the stream path.
    var channel = "1"
    // The segment last tapped in the list. It is cleared on channel change, and while it is null,
    // play and refresh only show a toast.
    var currentItem: VideoItem? = null
    private var vehNo = ""
    private var vehSelfNo = ""

    // Lazy, so the player is created from the activity on first use, which is inside
    // initShowDefaultView.
    val mLivePlayer: TXLivePlayer by lazy {
        TXLivePlayer(this)
    }
    private val mGSon: Gson by lazy { Gson() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on during playback. onDestroy clears this flag again.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_video_play_back)
        initShowDefaultView()
    }

    private fun initShowDefaultView() {
        // Every intent extra falls back to "", so the later code never has to handle null strings.
        vehNo = intent.getStringExtra("vehNo")  ?: ""
        vehSelfNo = intent.getStringExtra("vehSelfNo") ?: ""
        startTime = intent.getStringExtra("startTime") ?: ""
        endTime = intent.getStringExtra("endTime") ?: ""
        deviceNo = intent.getStringExtra("deviceNo") ?: ""
        // Starts the channel-name request before the views are wired. Its result arrives later on
        // the main thread and only relabels or hides the radio buttons.
        getChannelNamesFromDeviceNo(deviceNo)
        tv_title.text = "视频回放"
        tv_back.visibility = View.VISIBLE
        tv_back.setOnClickListener { onBackPressed() }
        mLivePlayer.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION)

        // With no self number the label is just vehNo. Otherwise it reads "vehNo | vehSelfNo".
        if (TextUtils.isEmpty(vehSelfNo)) {
            tvVehNo.text = vehNo
        } else {
            tvVehNo.text = "$vehNo | $vehSelfNo"
        }

        recyclerView.adapter = adapter
        // A channel switch drops the selection and the old list before asking for the new history.
        // Without this, rows from the previous channel could stay tappable. An unknown id keeps
        // the current channel.
        radioGroup.setOnCheckedChangeListener { _, checkId ->
            channel = when (checkId) {
                R.id.rbCh1 -> "1"
                R.id.rbCh2 -> "2"
                R.id.rbCh3 -> "3"
                R.id.rbCh4 -> "4"
                R.id.rbCh5 -> "5"
                R.id.rbCh6 -> "6"
                else -> channel
            }
            currentItem = null
            lastBeginTime = ""
            historyList.clear()
            adapter.notifyDataSetChanged()
            getHistoryList(deviceNo, channel, startTime, endTime)
        }
        // Must come after the listener is set. Checking rbCh1 fires the listener, which loads
        // channel 1's history on start.
        radioGroup.check(R.id.rbCh1)
        mLivePlayer.setPlayerView(tXCloudVideoView)
        mLivePlayer.setPlayListener(playListener)
        // Only requests the opposite orientation. The layout and controls change later, in
        // onConfigurationChanged.
        imgFull.setOnClickListener {
            setFullScreen(!isFullScreen())
        }
        // Replays the segment stored in currentBegin and currentEnd. Those two are set only by
        // tapping a row, so a selection alone is not enough.
        imgRefresh.setOnClickListener {
            if (isPlaying) {
                return@setOnClickListener
            }
            if (currentItem == null) {
                "请先选择播放的视频段".toast(this)
                return@setOnClickListener
            }

            if (TextUtils.isEmpty(currentBegin) || TextUtils.isEmpty(currentEnd)) {
                "请先选择播放的视频段".toast(this)
                return@setOnClickListener
            }
            // Rows are matched by beginTime. The matching row becomes selected and playing, and
            // every other row is reset.
            historyList.forEach {
                if (currentItem!!.beginTime == it.beginTime) {
                    it.tag = 1
                    it.isPlaying = true
                } else {
                    it.tag = 0
                    it.isPlaying = false
                }
            }
            mLivePlayer.stopPlay(false)
            playHistoryVideo(deviceNo, channel, currentBegin, currentEnd)
            // The stream path is "0" followed by deviceNo, "-" and channel. For example, deviceNo
            // 123 on channel 2 gives 0123-2. The same path is rebuilt in every play branch.
            val historyMediaName = "${RetrofitManager.streamHost}history/0$deviceNo-$channel"
            mLivePlayer.startPlay(historyMediaName, TXLivePlayer.PLAY_TYPE_LIVE_FLV)
            adapter.notifyDataSetChanged()
        }

        // Toggles the selected segment. If it is playing, it is marked paused and
        // pauseHistoryVideo is called. If not, it is marked playing, playHistoryVideo is called
        // with the item's own times, and the stream restarts.
        imgPlay.setOnClickListener {
            if (currentItem == null) {
                "请先选择播放的视频段".toast(this)
                return@setOnClickListener
            }

            // The pause branch leaves isPlaying on other rows unchanged and only updates the
            // selected row and the tags.
            if (currentItem!!.isPlaying) {
                historyList.forEach {
                    if (currentItem!!.beginTime == it.beginTime) {
                        it.tag = 1
                        it.isPlaying = false
                    } else {
                        it.tag = 0
                    }
                }
                imgPlay.setImageResource(R.mipmap.img_video_start)
                pauseHistoryVideo(deviceNo, channel)
            } else {
                historyList.forEach {
                    if (currentItem!!.beginTime == it.beginTime) {
                        it.tag = 1
                        it.isPlaying = true
                    } else {
                        it.tag = 0
                        it.isPlaying = false
                    }
                }
                playHistoryVideo(deviceNo, channel, currentItem!!.beginTime, currentItem!!.endTime)
                val historyMediaName = "${RetrofitManager.streamHost}history/0$deviceNo-$channel"
                mLivePlayer.startPlay(historyMediaName, TXLivePlayer.PLAY_TYPE_LIVE_FLV)
                imgPlay.setImageResource(R.mipmap.img_video_stop)
            }
            adapter.notifyDataSetChanged()
        }

    }

    /**
     * 通过设备号查询可用通道数
     */
    private fun getChannelNamesFromDeviceNo(deviceNo: String) {
        // A failed request is only printed, so the radio buttons keep their layout labels and
        // visibility.
        RetrofitManager.apiOrderHelper
                .getChannelNamesFromDeviceNo(deviceNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showChannels(it)
                }, {
                    it.printStackTrace()
                })
    }

    // With code 1, the comma-style names string from StringUtils labels the buttons. A count of 4
    // hides channels 5 and 6, and a count of 6 shows them all. Any other count leaves the buttons
    // unchanged, and any other code shows all six.
    private fun showChannels(model: ChannelModel) {
        if (model.code == 1) {
            val channelNames = model.data.channelNames
            val channelNumber = model.data.channelNumber
            val stringList = StringUtils.stringToList(channelNames)
            if (stringList.isNullOrEmpty()) {
                return
            }
            // If the list has fewer names than channelNumber, for example 3 names for 4 channels,
            // labels are set up to the missing index. The IndexOutOfBounds exception is then
            // caught, so visibility is not changed.
            try {
                //显示对应数量的通道, 填入通道标题
                if (channelNumber == 4) {
                    rbCh1.text = stringList[0]
                    rbCh2.text = stringList[1]
                    rbCh3.text = stringList[2]
                    rbCh4.text = stringList[3]
                    rbCh5.visibility = View.GONE
                    rbCh6.visibility = View.GONE
                } else if (channelNumber == 6) {
                    rbCh1.text = stringList[0]
                    rbCh2.text = stringList[1]
                    rbCh3.text = stringList[2]
                    rbCh4.text = stringList[3]
                    rbCh5.text = stringList[4]
                    rbCh6.text = stringList[5]
                    rbCh5.visibility = View.VISIBLE
                    rbCh6.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            rbCh5.visibility = View.VISIBLE
            rbCh6.visibility = View.VISIBLE
        }

    }

    // Full screen is judged by the current landscape orientation, not by the orientation last
    // requested.
    fun isFullScreen(): Boolean {
        return resources.configuration.orientation == ORIENTATION_LANDSCAPE
    }

    // Only changes the requested orientation and render rotation when they differ, so repeated
    // calls do nothing.
    @SuppressLint("SourceLockedOrientationActivity")
    fun setFullScreen(isFull: Boolean) {
        if (isFull) { //全屏
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                tXCloudVideoView.setRenderRotation(TXLiveConstants.RENDER_ROTATION_LANDSCAPE)
            }
        } else {
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                tXCloudVideoView.setRenderRotation(TXLiveConstants.RENDER_ROTATION_PORTRAIT)

            }
        }
    }

    // Reacts to the orientation actually applied. It resizes the video container and switches the
    // title bar, system UI and buttons to match.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when {
            resources.configuration.orientation == ORIENTATION_LANDSCAPE -> {
                initHalfFullState(true)
            }
            resources.configuration.orientation == ORIENTATION_PORTRAIT -> {
                initHalfFullState(false)
            }
        }
    }

    private fun initHalfFullState(isFull: Boolean) {
        setVideoViewLayout(isFull)
        showFullScreen(isFull)
    }

    // In landscape the title bar, refresh and play buttons are hidden, so only the full-screen
    // toggle stays on the video.
    private fun showFullScreen(isFullScreen: Boolean) {
        if (isFullScreen) {
            imgFull.setImageResource(R.mipmap.img_video_min)
            title_bar.visibility = View.GONE
            hideNavigationBar()
            //下面这一串隐藏按钮事件
            imgRefresh.visibility = View.GONE
            imgPlay.visibility = View.GONE
        } else {
            imgFull.setImageResource(R.mipmap.img_video_max)
            title_bar.visibility = View.VISIBLE
            showNavigationBar()
            //下面这一串显示按钮事件
            imgRefresh.visibility = View.VISIBLE
            imgPlay.visibility = View.VISIBLE
        }
    }

    private fun showNavigationBar() {
        // Drops SYSTEM_UI_FLAG_FULLSCREEN so the status bar shows again. The layout flags keep the
        // content laid out the same way.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    private fun hideNavigationBar() {
        // Adds SYSTEM_UI_FLAG_FULLSCREEN, which hides the status bar. The same layout flags stop
        // the content from jumping.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    private fun setVideoViewLayout(isFull: Boolean) {
        val lp: RelativeLayout.LayoutParams = containerView.layoutParams as RelativeLayout.LayoutParams
        if (isFull) {
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT
            lp.setMargins(0, 0, 0, 0)
        } else {
            // The portrait width is the screen width minus 20dp for the side margins. With a
            // 1080px screen and 20dp = 60px, the width is 1020 and the height is 9*1020/16 = 573,
            // using integer division.
            val width = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(20f))
            //按 16:9 计算竖屏时的高度
            lp.height = 9 * width / 16
            val margin = ScreenUtils.dpToPx(10f)
            lp.setMargins(margin, margin, margin, margin)
        }
        containerView.layoutParams = lp
    }


    // Only changes the overlay and play icon. A network disconnect switches the icon back to
    // start, play-begin hides both overlays, and loading shows the spinner.
    private val playListener: ITXLivePlayListener = object : ITXLivePlayListener {
        override fun onPlayEvent(event: Int, param: Bundle?) {
            if (event == TXLiveConstants.PLAY_ERR_NET_DISCONNECT) {
                imgPlay.setImageResource(R.mipmap.img_video_start)
            } else if (event == TXLiveConstants.PLAY_EVT_PLAY_BEGIN) {
                lay_loading.visibility = View.GONE
                lay_refresh.visibility = View.GONE
                imgPlay.setImageResource(R.mipmap.img_video_stop)
            } else if (event == TXLiveConstants.PLAY_EVT_PLAY_LOADING) {
                lay_loading.visibility = View.VISIBLE
            }
        }

        override fun onNetStatus(status: Bundle?) {}
    }

    // Shared by the adapter, the button handlers and showHistory. Rows are changed in place and
    // then redrawn with notifyDataSetChanged.
    private val historyList = ArrayList<VideoItem>()
    private val adapter: HistoryVideoAdapter by lazy { HistoryVideoAdapter(historyList) }

    // Each row's look depends on two flags: tag 1 marks the selected row in blue, and isPlaying
    // chooses the stop icon. A selected row that is not playing shows the "started" icon instead
    // of the start icon.
    inner class HistoryVideoAdapter(var list: MutableList<VideoItem>?) : BaseQuickAdapter<VideoItem, BaseViewHolder>(R.layout.item_video_history, list) {
        override fun convert(helper: BaseViewHolder, item: VideoItem) {
            val tvTime = helper.getView<TextView>(R.id.videoTime)
            val tvSize = helper.getView<TextView>(R.id.videoSize)
            val imgState = helper.getView<ImageView>(R.id.videoState)
            tvTime.text = item.getTime()
            tvSize.text = item.getSize()
            if (item.tag == 0) {
                tvTime.setTextColor(Color.parseColor("#333333"))
                if (item.isPlaying) {
                    imgState.setBackgroundResource(R.mipmap.video_history_stop)
                } else {
                    imgState.setBackgroundResource(R.mipmap.video_history_start)
                }
            } else {
                tvTime.setTextColor(Color.parseColor("#1F84EF"))
                if (item.isPlaying) {
                    imgState.setBackgroundResource(R.mipmap.video_history_stop)
                } else {
                    imgState.setBackgroundResource(R.mipmap.img_video_started)
                }
            }

            // Has three states. A segment different from lastBeginTime resets all rows, stops the
            // player and starts the new segment. The same segment while playing is paused. The
            // same segment while paused resumes.
            imgState.setOnClickListener {
                currentItem = item

                currentBegin = item.beginTime
                currentEnd = item.endTime
                // lastBeginTime is cleared on channel change, so the first tap on a new channel
                // starts its segment.
                if (item.beginTime != lastBeginTime) {
                    data.forEach {
                        it.tag = 0
                        it.isPlaying = false
                    }
                    item.tag = 1
                    mLivePlayer.stopPlay(true)
                    lastBeginTime = item.beginTime
                    playHistoryVideo(deviceNo, channel, item.beginTime, item.endTime)
                    item.isPlaying = true
                    val historyMediaName = "${RetrofitManager.streamHost}history/0$deviceNo-$channel"
                    mLivePlayer.startPlay(historyMediaName, TXLivePlayer.PLAY_TYPE_LIVE_FLV)
                } else if (item.isPlaying) {
                    pauseHistoryVideo(deviceNo, channel)
                    item.isPlaying = false
                    imgPlay.setImageResource(R.mipmap.img_video_start)
                } else {
                    playHistoryVideo(deviceNo, channel, item.beginTime, item.endTime)
                    item.isPlaying = true
                    val historyMediaName = "${RetrofitManager.streamHost}history/0$deviceNo-$channel"
                    mLivePlayer.startPlay(historyMediaName, TXLivePlayer.PLAY_TYPE_LIVE_FLV)
                }
                notifyDataSetChanged()
            }
        }
    }

    // Holds the beginTime of the last segment started from the list and decides whether a tap
    // starts a new segment.
    var lastBeginTime=""
    var currentBegin=""//当前播放的
    var currentEnd=""//当前播放的

    // Back in landscape only returns to portrait. A second press leaves the activity.
    override fun onBackPressed() = if (isFullScreen()) {
        setFullScreen(!isFullScreen())
    } else {
        super.onBackPressed()
    }


    // Stops the stream before releasing the video view, so the player no longer renders into a
    // destroyed view.
    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mLivePlayer.stopPlay(false)
        tXCloudVideoView.onDestroy()
    }

    override fun onInitSuccess() {

    }

    override fun onPlaySuccess() {

    }

    override fun onPauseSuccess() {

    }

    // The data field holds a JSON string that is parsed into HistoryDataModel. A "500" code shows
    // msg but still tries to parse the data.
    override fun showHistory(videoModel: HistoryVideoModel?) {
        videoModel?.apply {
            if ("500" == code) {
                msg.toast()
            }
            val dataJson = videoModel.data
            dataJson?.apply {
                val videoData = mGSon.fromJson(dataJson, HistoryDataModel::class.java)
                val items = videoData.items
                // A null or empty item list leaves historyList as it was. After a channel switch
                // the list was already cleared, so the screen stays empty.
                if (items != null && items.isNotEmpty()) {
                    historyList.clear()
                    historyList.addAll(items)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
}
