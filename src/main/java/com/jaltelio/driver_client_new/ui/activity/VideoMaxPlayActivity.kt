/*
 * Full-screen playback of the video at the "url" extra, in landscape; Back returns to the screen
 * that opened it.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.pm.ActivityInfo
import android.os.Bundle

import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.tencent.rtmp.TXVodPlayer

import kotlinx.android.synthetic.main.activity_video_max_play.*

class VideoMaxPlayActivity : BaseActivity() {

    // The player is created lazily, the first time onCreate reaches setPlayerView, and is tied to
    // this activity as its context.
    private val player: TXVodPlayer by lazy { TXVodPlayer(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setContentView(R.layout.activity_video_max_play)
        imgBack.setOnClickListener { onBackPressed() }
        player.setPlayerView(tXCloudVideoView)
        // A missing "url" extra starts playback with an empty string.
        player.startPlay(intent.getStringExtra("url") ?: "")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true also clears the last shown frame; the player is stopped before the view it
        // draws into is destroyed.
        player.stopPlay(true)
        tXCloudVideoView.onDestroy()
    }
}
