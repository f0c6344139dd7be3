/*
 * Job 21, full-screen video: an alarm's video plays from the url it is given, in landscape, and
 * back returns to the screen that opened it.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.tencent.rtmp.ui.TXCloudVideoView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoMaxPlayTest {

    @Test
    fun playsTheGivenUrlAndBackReturns() {
        // The url is built from the fresh store for a named video file, so the expected value is
        // whatever url that store produces.
        val url = Fleet.fresh().store().fileUrl("adas_0001_2.mp4")
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoMaxPlayActivity::class.java).putExtra("url", url)
        val screen = Robolectric.buildActivity(VideoMaxPlayActivity::class.java, intent).setup().get()
        // The video view must be playing exactly the url passed in the "url" extra.
        assertEquals(url, screen.findViewById<TXCloudVideoView>(R.id.tXCloudVideoView).playingUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
        screen.findViewById<View>(R.id.imgBack).performClick()
        // Tapping back finishes the screen, which returns the user to the one that opened it.
        assertTrue(screen.isFinishing)
    }
}
