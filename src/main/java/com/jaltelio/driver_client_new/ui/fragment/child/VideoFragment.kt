/*
 * Plays one video, whose address comes from the fragment arguments, in an embedded player with a
 * play/pause button, a seek bar and time labels, and also offers full-screen playback and a
 * download. Whenever the view is created or the fragment resumes, initShowDefaultView builds a
 * player, binds it to the video view and mVodListener, starts the url (paused while the page is
 * off screen) and wires the buttons.
 * Player events, taps and visibility changes all share the isPlaying flag and the play icon, which
 * must stay in step for the toggle to work. Downloads first ask for storage permission and then
 * report progress through a dialog that is built on first use.
 */
package com.jaltelio.driver_client_new.ui.fragment.child

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar

import com.jaltelio.common_library.utils.DownloadUtil
import com.jaltelio.common_library.utils.TimeUtils
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseFragment
import com.jaltelio.driver_client_new.ui.activity.VideoMaxPlayActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.rtmp.ITXVodPlayListener
import com.tencent.rtmp.TXLiveConstants
import com.tencent.rtmp.TXVodPlayer
import com.tencent.rtmp.ui.TXCloudVideoView

class VideoFragment : BaseFragment() {
    /**
     * Read from the "url" argument in onCreate. If it is null, download does nothing.
     */
    private var url: String? = null
    /**
     * Lazy, so RxPermissions is only built on the first permission request, after the fragment
     * exists.
     */
    private val mRxPermissions: RxPermissions by lazy { RxPermissions(this) }
    /**
     * Set only after a grant, so later download taps skip the request.
     */
    private var hasPermission = false
    /**
     * Replaced on every initShowDefaultView call and null before the first one, so every use is
     * null-safe.
     */
    private var mTXVodPlayer: TXVodPlayer? = null
    /**
     * True means the icon shows pause and a tap will pause. It is written by the listener, the
     * click handler, visibility changes, onPause and onDestroyView.
     */
    private var isPlaying = false
    /**
     * Created on the first progress report in showProgress and reused after that.
     */
    var progressDialog: ProgressDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read here, before any view exists, so initShowDefaultView already has it when it starts
        // playback.
        url = arguments?.getString("url")
        Log.d("onCreate mp4--->", url.toString())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("onCreate mp4--->", "onViewCreated")
        initShowDefaultView()
    }

    override fun onResume() {
        super.onResume()
        // Playback is rebuilt on every resume because onPause stops the player.
        initShowDefaultView()
        Log.d("onResume mp4--->", "onResume")
    }

    private fun requestPermission() {
        mRxPermissions
            .request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .subscribe { granted ->
                if (granted) {
                    hasPermission = true
                    download(url)
                }
            }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)


        // This hint can arrive before the view or the player exist, so the view and player calls
        // are null-safe. In that case only the flag changes.
        if (isVisibleToUser) {
            isPlaying = true
            view?.findViewById<ImageView>(R.id.imgPlay)?.setImageResource(R.mipmap.icon_video_pause)
            mTXVodPlayer?.resume()
        } else {
            isPlaying = false
            view?.findViewById<ImageView>(R.id.imgPlay)?.setImageResource(R.mipmap.icon_video_play)

            mTXVodPlayer?.pause()
        }
        Log.d("isVisibleToUser mp4--->", isVisibleToUser.toString())
    }

    private val mVodListener = object : ITXVodPlayListener {
        override fun onNetStatus(player: TXVodPlayer?, status: Bundle?) {

        }

        // Each handled event updates the loading panel, the play icon and isPlaying together, so
        // the click toggle stays consistent.
        override fun onPlayEvent(player: TXVodPlayer, event: Int, param: Bundle) {
            when (event) {
                TXLiveConstants.PLAY_EVT_PLAY_BEGIN -> {
                    //视频播放开始，如果有转菊花什么的这个时候该停了
                    //隐藏 转菊花
                    requireView().findViewById<LinearLayout>(R.id.layLoading)?.visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.imgPlay)?.setImageResource(R.mipmap.icon_video_pause)

                    isPlaying = true
                }
                TXLiveConstants.PLAY_EVT_PLAY_END -> {
                    isPlaying = false
                    requireView().findViewById<ImageView>(R.id.imgPlay)?.setImageResource(R.mipmap.icon_video_play)

                    // Puts the bar back at the start after this event.
                    requireView().findViewById<AppCompatSeekBar>(R.id.mSeekBar)?.progress = 0
                }
                TXLiveConstants.PLAY_EVT_PLAY_PROGRESS -> {
                    //更新进度
                    val progress = param.getInt(TXLiveConstants.EVT_PLAY_PROGRESS)
                    requireView().findViewById<AppCompatSeekBar>(R.id.mSeekBar)?.progress=progress
                    val duration = param.getInt(TXLiveConstants.EVT_PLAY_DURATION) // 获取视频总长度

                    requireView().findViewById<AppCompatSeekBar>(R.id.mSeekBar)?.max = duration

                    requireView().findViewById<TextView>(R.id.tvStart)?.text =TimeUtils.formatDateTime(progress.toLong())
                    requireView().findViewById<TextView>(R.id.tvEnd)?.text =TimeUtils.formatDateTime(duration.toLong())
                }

                TXLiveConstants.PLAY_EVT_PLAY_LOADING -> {
                    //加了loading
                    requireView().findViewById<LinearLayout>(R.id.layLoading)?.visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.imgPlay)?.setImageResource(R.mipmap.icon_video_play)

                    isPlaying = false
                }
                else -> {

                }
            }

        }

    }

    /**
     * Builds a fresh player on each call, attaches it to the video view, and sets the listener
     * before startPlay so events from the start of playback reach mVodListener. The player of an
     * earlier call (onViewCreated, then onResume) is stopped first, so only one reports.
     */
    private fun initShowDefaultView() {
        mTXVodPlayer?.stopPlay(false)
        mTXVodPlayer = TXVodPlayer(activity)
        mTXVodPlayer?.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION)
        mTXVodPlayer?.setPlayerView(requireView().findViewById<TXCloudVideoView>(R.id.tXCloudVideoView))
        mTXVodPlayer?.setVodListener(mVodListener);
        mTXVodPlayer?.startPlay(url); // 开始播放
        // A page the pager keeps off screen loads its video paused; setUserVisibleHint resumes it
        // when the page is shown.
        if (!userVisibleHint) mTXVodPlayer?.pause()
        // The toggle trusts isPlaying: when true it pauses and shows the play icon, otherwise it
        // resumes and shows the pause icon.
        requireView().findViewById<ImageView>(R.id.imgPlay).setOnClickListener {
            if (isPlaying) {
                requireView().findViewById<ImageView>(R.id.imgPlay)?.setImageResource(R.mipmap.icon_video_play)
                mTXVodPlayer?.pause()
                isPlaying = false
            } else {
                requireView().findViewById<ImageView>(R.id.imgPlay)?.setImageResource(R.mipmap.icon_video_pause)
                mTXVodPlayer?.resume()
                isPlaying = true
            }
        }

        // Passes the url to the full-screen activity under the same "url" key this fragment reads.
        requireView().findViewById<FrameLayout>(R.id.flMinMax).setOnClickListener {
            val intent = Intent(context, VideoMaxPlayActivity::class.java)
            intent.putExtra("url", url)
            startActivity(intent);
        }
        // The first tap without permission only asks for it. The download then starts from the
        // permission callback.
        requireView().findViewById<FrameLayout>(R.id.flDownLoad).setOnClickListener {
            if (hasPermission) {
                download(url)
            } else {
                requestPermission()
            }
        }

        requireView().findViewById<androidx.appcompat.widget.AppCompatSeekBar>(R.id.mSeekBar).setOnSeekBarChangeListener(mSeekBarChangeListener)

    }

    private val mSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onStopTrackingTouch(seekBar: SeekBar?) {

        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {

        }

        // Only user drags seek. When the listener sets the progress, this callback also fires, but
        // fromUser is false then, so no seek follows.
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                mTXVodPlayer?.seek(progress) // 设置seek
            }
        }
    }

    override fun onPause() {
        // Stops playback when the fragment leaves the foreground. onResume builds a new player
        // again.
        mTXVodPlayer?.stopPlay(false)

        requireView().findViewById<ImageView>(R.id.imgPlay)?.setImageResource(R.mipmap.icon_video_play)
        isPlaying = false
        super.onPause()
    }

    override fun onDestroyView() {
        // Runs before super.onDestroyView so requireView still finds the view. The video view's
        // onDestroy is called only after the player has stopped.
        requireView().findViewById<ImageView>(R.id.imgPlay)?.setImageResource(R.mipmap.icon_video_play)
        isPlaying = false

        mTXVodPlayer?.stopPlay(true)
        requireView().findViewById<TXCloudVideoView>(R.id.tXCloudVideoView)?.onDestroy()
        // A download still running has no activity left to close its dialog, so it goes here.
        progressDialog?.dismiss()
        super.onDestroyView()
    }


    private fun download(videoUrl: String?) {
        // A null or empty url skips the download without any message.
        videoUrl?.let {
            if (it.isNotEmpty()) {
                // Each callback posts its work to the UI thread through activity. If the fragment
                // has no activity, the update is dropped.
                DownloadUtil.downLoad(context, 2, it, object : DownloadUtil.OnDownloadListener {
                    override fun onDownloadSuccess() {
                        activity?.runOnUiThread {
                            progressDialog?.dismiss()
                            toast("下载成功")
                        }
                    }

                    override fun onDownloading(progress: Long, total: Long) {
                        activity?.runOnUiThread {
                            showProgress(progress, total)
                        }
                    }

                    override fun onDownloadFailed() {
                        activity?.runOnUiThread {
                            progressDialog?.dismiss()
                            toast("下载失败")
                        }

                    }

                })
            }
        }
    }

    /**
     * For value 512 and total 2048, the dialog shows max 2048 and progress 512, a quarter full.
     */
    internal fun showProgress(value: Long, total: Long) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog?.setMessage("当前下载进度:")
            progressDialog?.setCancelable(false)
            progressDialog?.show()
            // Max is taken from the first report only. Later calls update only the progress and
            // call show again.
            progressDialog?.max = total.toInt()
            progressDialog?.progress = value.toInt()
        } else {
            progressDialog?.show()
            progressDialog?.progress = value.toInt()
        }
    }


}
