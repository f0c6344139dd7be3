/*
 * Job 20, video playback of a time window: the device's channels, the recorded segments, one
 * started, paused and resumed on the device and in the player stand-in, another channel, full
 * screen and back; a six-channel device, and play pressed before a segment is chosen.
 */
package com.jaltelio.driver_client_new.video

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.VideoItem
import com.tencent.rtmp.ui.TXCloudVideoView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Each test opens the playback screen directly with the extras the vehicle card passes.
 */
@RunWith(RobolectricTestRunner::class)
class VideoPlayBackTest {

    @Before
    fun setUp() {
        Fleet.fresh()
        Fleet.signIn()
        // The screen asks for channel 1's segments twice on start (RadioGroup.check reports the
        // change twice); requests run in order on the main thread, so the later list is in place
        // before a row is tapped.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    /**
     * Restores the real io scheduler that setUp replaced with trampoline.
     */
    @After
    fun tearDown() = RxJavaPlugins.reset()

    /** The playback screen as the vehicle card opens it, for the window [from, to]. */
    private fun open(deviceNo: String, vehNo: String, selfNo: String, from: Calendar, to: Calendar): ActivityController<VideoPlayBackActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayBackActivity::class.java)
            .putExtra("vehNo", vehNo).putExtra("vehSelfNo", selfNo).putExtra("deviceNo", deviceNo)
            .putExtra("startTime", "%tF %<tR:00".format(from)).putExtra("endTime", "%tF %<tR:00".format(to))
        return Robolectric.buildActivity(VideoPlayBackActivity::class.java, intent).setup()
    }

    /**
     * The adapter's own data list, so the check sees the loaded segments whether or not their rows
     * are laid out.
     */
    @Suppress("UNCHECKED_CAST")
    private fun VideoPlayBackActivity.segments() =
        (findViewById<RecyclerView>(R.id.recyclerView).adapter as BaseQuickAdapter<VideoItem, *>).data

    private fun VideoPlayBackActivity.tapSegment(index: Int) {
        // Waits until the row is bound. Tapping its state icon starts the segment, then pauses it,
        // then resumes it.
        Fleet.waitFor { findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(index) != null }
        findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(index)!!.itemView
            .findViewById<View>(R.id.videoState).performClick()
    }

    /**
     * Only the visible radio buttons, in fixed order channel 1 to 6, so the count shows how many
     * channels the device has.
     */
    private fun VideoPlayBackActivity.channelNames() =
        listOf(R.id.rbCh1, R.id.rbCh2, R.id.rbCh3, R.id.rbCh4, R.id.rbCh5, R.id.rbCh6)
            .map { findViewById<RadioButton>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    /**
     * The current time moved back by the given number of minutes, so ago(0) is now.
     */
    private fun ago(minutes: Int) = Calendar.getInstance().apply { add(Calendar.MINUTE, -minutes) }

    @Test
    fun segmentPlaysPausesResumesOnEachChannelAndGoesFullScreen() {
        val controller = open("013800000001", "豫A12345", "08", ago(60), ago(0))
        val screen = controller.get()
        val sessions = Fleet.server.store().videoSessions
        Fleet.waitFor { screen.segments().size == 2 && screen.channelNames().size == 4 }
        assertEquals(listOf("前", "后", "左", "右"), screen.channelNames())
        assertEquals("豫A12345 | 08", screen.findViewById<TextView>(R.id.tvVehNo).text.toString())

        screen.tapSegment(1)
        // Sessions are keyed "deviceNo/channel", and the player must play the history URL the
        // server gives for that device and channel.
        Fleet.waitFor { sessions["013800000001/1"] == "started" }
        val player = screen.findViewById<TXCloudVideoView>(R.id.tXCloudVideoView)
        assertEquals(Fleet.server.url() + "history/0013800000001-1", player.playingUrl)
        // Waits for the loading layer to go before the next tap, so that tap pauses a playing
        // segment.
        Fleet.waitFor { screen.findViewById<View>(R.id.lay_loading).visibility == View.GONE }
        screen.tapSegment(1)
        Fleet.waitFor { sessions["013800000001/1"] == "paused" }
        screen.tapSegment(1)
        Fleet.waitFor { sessions["013800000001/1"] == "playing" }

        screen.findViewById<RadioButton>(R.id.rbCh3).performClick()
        // Switching to channel 3 loads that channel's segments. The wait is on the first segment's
        // channel number, so the old list cannot satisfy it.
        Fleet.waitFor { screen.segments().size == 2 && screen.segments()[0].channelNo == 3 }
        screen.tapSegment(1)
        Fleet.waitFor { sessions["013800000001/3"] == "started" }
        assertEquals(Fleet.server.url() + "history/0013800000001-3", player.playingUrl)

        screen.findViewById<View>(R.id.imgFull).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
        // Robolectric does not rotate on its own, so the landscape qualifier and
        // configurationChange apply the requested orientation. In landscape the title bar is
        // hidden.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.title_bar).visibility)
        // Back in full screen only returns to portrait. The screen closes only on the title bar's
        // back button.
        screen.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.title_bar).visibility)
        assertFalse(screen.isFinishing)
        screen.findViewById<View>(R.id.tv_back).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun sixChannelDeviceAndPlayBeforeChoosingASegment() {
        // Yesterday from 08:00 to 12:00. The format drops seconds, so the seconds left in the
        // Calendar do not matter.
        val day = ago(24 * 60).apply { set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 0) }
        val noon = (day.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 12) }
        val screen = open("013800000002", "豫A23456", "12", day, noon).get()
        // The six buttons show before the names arrive, so the wait is on the fifth channel's name.
        Fleet.waitFor { screen.segments().size == 4 && screen.channelNames().getOrNull(4) == "罐体" }
        assertEquals(6, screen.channelNames().size)

        // Play without a chosen segment only shows a toast and opens no session on the device.
        screen.findViewById<View>(R.id.imgPlay).performClick()
        assertEquals("请先选择播放的视频段", ShadowToast.getTextOfLatestToast())
        assertTrue(Fleet.server.store().videoSessions.isEmpty())
    }
}
