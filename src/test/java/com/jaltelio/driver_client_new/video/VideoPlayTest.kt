/*
 * Job 21, live video: the device's channels as buttons, the first one asked of the device and
 * played in the player stand-in from the stream host, then another (another device's stream is
 * refused); a vehicle without a video device.
 */
package com.jaltelio.driver_client_new.video

import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.tencent.rtmp.ui.TXCloudVideoView

import java.net.HttpURLConnection
import java.net.URL

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoPlayTest {

    /**
     * Runs before each test, so every test starts from Fleet.fresh() followed by Fleet.signIn(),
     * and screens are opened only after sign-in.
     */
    @Before
    fun setUp() {
        Fleet.fresh()
        Fleet.signIn()
    }

    /** Live video as the vehicle card opens it. */
    private fun open(deviceNo: String, vehNo: String, selfNo: String): VideoPlayActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity::class.java)
            .putExtra("vehNo", vehNo).putExtra("vehSelfNo", selfNo).putExtra("deviceNo", deviceNo)
        // setup() drives the activity through create, start and resume, so its views exist when
        // the test gets it.
        return Robolectric.buildActivity(VideoPlayActivity::class.java, intent).setup().get()
    }

    /**
     * Lists the buttons of rgChannel in child order; an empty group gives an empty list, and a
     * child that is not a RadioButton makes the cast throw.
     */
    private fun VideoPlayActivity.channels() = findViewById<RadioGroup>(R.id.rgChannel)
        .let { group -> (0 until group.childCount).map { group.getChildAt(it) as RadioButton } }

    @Test
    fun firstChannelPlaysLiveThenAnother() {
        val screen = open("013800000001", "豫A12345", "08")
        val sessions = Fleet.server.store().videoSessions
        // The session map is keyed deviceNo/channel, so this waits until channel 1 of the device
        // is live on the server before the screen is checked.
        Fleet.waitFor { sessions["013800000001/1"] == "live" }
        assertEquals(listOf("前", "后", "左", "右"), screen.channels().map { it.text.toString() })
        assertEquals("豫A12345 08", screen.findViewById<TextView>(R.id.tvTitle).text.toString())
        val player = screen.findViewById<TXCloudVideoView>(R.id.tXCloudVideoView)
        // The expected path is "live/0" + deviceNo + "-" + channel: device 013800000001 on channel
        // 1 gives live/0013800000001-1.
        assertEquals(Fleet.server.url() + "live/0013800000001-1", player.playingUrl)
        Fleet.waitFor { screen.findViewById<View>(R.id.layLoading).visibility == View.GONE }

        // Index 2 is the third button, 右's neighbour 左, and the server expects channel 3, so list
        // indexes are 0-based while channels count from 1.
        screen.channels()[2].performClick()
        Fleet.waitFor { sessions["013800000001/3"] == "live" }
        assertEquals(Fleet.server.url() + "live/0013800000001-3", player.playingUrl)
        // Device 013800000002 was never asked for, so the server answers 404 for its stream path.
        assertEquals(404, (URL(Fleet.server.url() + "live/0013800000002-1").openConnection() as HttpURLConnection).responseCode)
    }

    @Test
    fun vehicleWithoutVideoDeviceGetsNoChannels() {
        val screen = open("013800000004", "豫A45678", "21")
        // Waits until any toast has been shown, then checks that the latest one is the
        // no-video-device message.
        Fleet.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("该车辆未安装视频设备", ShadowToast.getTextOfLatestToast())
        assertEquals(0, screen.channels().size)
    }
}
