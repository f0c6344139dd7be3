/*
 * Job 24, an ADAS alarm's detail: opened from its row, its fields and attachments paged as
 * pictures and a video with the index, a picture in the viewer, the player's play, pause, seek, end
 * at the clip's own length and full screen, downloads saving the server's files, and the empty state.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.AdasDataX
import com.jaltelio.driver_client_new.ui.activity.AlarmScreens.rows
import com.jaltelio.driver_client_new.ui.activity.AlarmScreens.settle
import com.jaltelio.driver_client_new.ui.activity.AlarmScreens.tap
import com.jaltelio.driver_client_new.ui.adapter.AlarmPagerAdapter
import com.jaltelio.driver_client_new.ui.fragment.child.VideoFragment
import com.jaltelio.driver_client_new.view.ImageViewer
import com.tencent.rtmp.TXVodPlayer
import com.tencent.rtmp.ui.TXCloudVideoView

import java.io.File
import java.time.Duration

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AlarmDetailTest {

    @Before
    fun setUp() {
        Fleet.fresh()
        Fleet.signIn()
    }

    /**
     * A null number is allowed and goes into the intent as a null String extra.
     */
    private fun detail(alarmNumStr: String?): AlarmDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AlarmDetailActivity::class.java).putExtra("alarmNumStr", alarmNumStr)
        return Robolectric.buildActivity(AlarmDetailActivity::class.java, intent).setup().get()
    }

    private fun AlarmDetailActivity.page(index: Int): View {
        // The pager can have no adapter right after setup, so that wait comes first.
        Fleet.waitFor { findViewById<ViewPager>(R.id.viewPager).adapter != null }
        // getItem gives the fragment at the index. Its view exists only once the pager has
        // attached it, hence the second wait.
        val page: Fragment = (findViewById<ViewPager>(R.id.viewPager).adapter as AlarmPagerAdapter).getItem(index)
        Fleet.waitFor { page.view != null }
        return page.requireView()
    }

    /** Moves the pager's page scroll on as the screen's frames do, until it has settled. */
    private fun AlarmDetailActivity.frames() {
        val pager = findViewById<ViewPager>(R.id.viewPager)
        // 50 steps of 20 ms advance the looper clock by one second in all. computeScroll moves the
        // scroller on at each step, since nothing draws frames here.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            pager.computeScroll()
        }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun adasAlarmDetailFromItsRow() {
        val alarms = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
        // The seeded list is expected to show 7 rows before switching to ADAS.
        Fleet.waitFor { rows(alarms).size == 7 }
        tap(alarms.findViewById(R.id.layAdas))
        // The switch is done once the first row is an ADAS item.
        Fleet.waitFor { rows(alarms).firstOrNull() is AdasDataX }
        // settle() runs before the view holder at position 1 is looked up.
        settle()
        // Position 1, the second ADAS row, is the alarm whose fields are checked below.
        alarms.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The started intent is consumed here and used to open the detail as the app would.
        val detail = Robolectric.buildActivity(AlarmDetailActivity::class.java, shadowOf(alarms).nextStartedActivity).setup().get()
        val screen = detail.window.decorView
        // Each expected text is paired by position with the view id in the list below.
        assertEquals(listOf("疲劳驾驶报警", "豫A12345", "郑州中建商砼站", "38km/h", "西北", "郑州市高新区科学大道"),
            listOf(R.id.tvAlarmTypeName, R.id.tvPlateNo, R.id.tvEnterpriseName, R.id.tvAlarmCarSpeed, R.id.tvDrivingDirection,
                R.id.tvAlarmLocation).map { screen.text(it) })

        // Two pictures and a video; each picture opens the viewer on both pictures at its own place.
        val pictures = listOf("adas_0002_1.png", "adas_0002_2.png").map { Fleet.server.store().fileUrl(it) }
        // Three pages are expected: two pictures and one video.
        Fleet.waitFor { screen.text(R.id.tvIndex) == "1/3" }
        for (i in 0..1) {
            // A tap on picture i starts the viewer with both picture urls and that picture's
            // place.
            detail.page(i).findViewById<ImageView>(R.id.imgView).performClick()
            val viewer = shadowOf(detail).nextStartedActivity
            assertEquals(pictures, viewer.getStringArrayListExtra("urls"))
            val shown = Robolectric.buildActivity(ImageViewer::class.java, viewer).setup().get()
            // The viewer shows its own index over the two pictures, "1/2" and then "2/2", not the
            // detail's count of three.
            assertEquals("${i + 1}/2", shown.window.decorView.text(R.id.tvIndex))
            // The right arrow moves the detail on one page, and frames() lets the scroll finish
            // before the next round.
            tap(detail.findViewById(R.id.flRight))
            detail.frames()
        }
        // After two right taps the pager is on its third page, the video.
        assertEquals(2, detail.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals("3/3", screen.text(R.id.tvIndex))
        // On the last page the right arrow is hidden.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.flRight).visibility)
        assertNotNull(detail.page(2).findViewById<SeekBar>(R.id.mSeekBar))
        repeat(2) {
            // Two left taps bring the pager back from page 2 to page 0, where the left arrow is
            // hidden.
            tap(detail.findViewById(R.id.flLeft))
            detail.frames()
        }
        assertEquals("1/3", screen.text(R.id.tvIndex))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.flLeft).visibility)
    }

    @Test
    fun videoPlaysPausesSeeksAndGoesFullScreen() {
        val url = Fleet.server.store().fileUrl("adas_0001_2.mp4")
        val detail = detail("AD013800000001-0001")
        // Page 1 is the video page, fetched while the pager still shows page 0.
        val video = detail.page(1)
        // Off screen the video is loaded but does not play.
        val page = (detail.findViewById<ViewPager>(R.id.viewPager).adapter as AlarmPagerAdapter).getItem(1)
        // A lambda, so the private player field is read by reflection on each call rather than
        // once.
        val player = { VideoFragment::class.java.getDeclaredField("mTXVodPlayer").apply { isAccessible = true }.get(page) as TXVodPlayer }
        // While off screen the fragment is resumed and the clip's duration is known, yet the clip
        // is not playing.
        Fleet.waitFor { page.isResumed && player().getDuration() > 0 }
        assertFalse(player().isPlaying())
        // Moving to the video page is what lets playback begin once loading finishes.
        tap(detail.findViewById(R.id.flRight))
        Fleet.waitFor { video.findViewById<View>(R.id.layLoading).visibility == View.GONE }
        val bar = video.findViewById<SeekBar>(R.id.mSeekBar)
        // Three seconds of looper time pass. Progress counts seconds, so requiring at least 2
        // leaves room for the start-up.
        play(3)
        val played = bar.progress
        assertTrue(played >= 2)
        // The end label shows the clip's own length, 30 seconds.
        assertEquals("00:30", video.text(R.id.tvEnd))

        // imgPlay toggles playback: this tap pauses, so three more seconds leave the progress
        // unchanged.
        tap(video.findViewById(R.id.imgPlay))
        play(3)
        assertEquals(played, bar.progress)
        // The bar's listener is called directly with fromUser true, as a drag would, to seek to 20
        // s.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 20, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(20, bar.progress)
        assertEquals("00:20", video.text(R.id.tvStart))
        // A second tap on imgPlay resumes from 20 s.
        tap(video.findViewById(R.id.imgPlay))
        play(3)
        assertTrue(bar.progress > 20)
        // 20 s plus the 3 already played plus 10 more passes the 30 s end. Progress returns to 0
        // while the start label stays at the length, "00:30".
        play(10)
        assertEquals(0, bar.progress)
        assertEquals("00:30", video.text(R.id.tvStart))

        // Full screen opens another activity playing the same url.
        tap(video.findViewById(R.id.flMinMax))
        val full = shadowOf(detail).nextStartedActivity
        assertEquals(VideoMaxPlayActivity::class.java.name, full.component!!.className)
        val max = Robolectric.buildActivity(VideoMaxPlayActivity::class.java, full).setup().get()
        assertEquals(url, max.findViewById<TXCloudVideoView>(R.id.tXCloudVideoView).playingUrl)
    }

    /**
     * Advances the main looper's clock by the given seconds, running whatever the player scheduled
     * in that time.
     */
    private fun play(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun downloadsSaveTheServersFiles() {
        // Both storage permissions are granted up front, so the download goes ahead without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE)
        val store = Fleet.server.store()
        val detail = detail("AD013800000001-0001")
        // Page 0's picture goes to the app's Pictures folder and page 1's video to its Movies
        // folder, each under the server's file name.
        for ((page, folder, name) in listOf(Triple(0, Environment.DIRECTORY_PICTURES, "adas_0001_1.png"),
                Triple(1, Environment.DIRECTORY_MOVIES, "adas_0001_2.mp4"))) {
            // Clearing toasts first keeps an earlier success toast from satisfying the next wait.
            ShadowToast.reset()
            tap(detail.page(page).findViewById(R.id.flDownLoad))
            Fleet.waitFor { ShadowToast.getTextOfLatestToast() == "下载成功" }
            // The saved bytes must equal the server's copy exactly.
            assertArrayEquals(store.files[name]!!.data, File(detail.getExternalFilesDir(folder), name).readBytes())
        }
        // With the picture removed from the store the server cannot serve it, so the same download
        // reports failure.
        store.files.remove("adas_0001_1.png")
        ShadowToast.reset()
        tap(detail.page(0).findViewById(R.id.flDownLoad))
        Fleet.waitFor { ShadowToast.getTextOfLatestToast() == "下载失败" }
    }

    @Test
    fun emptyStateWithoutAttachmentsOrAlarm() {
        // The alarm's attachment list is emptied in the store before the detail is opened.
        Fleet.server.store().adasAlarms.single { it.alarmNumStr == "AD013800000003-0004" }.files.clear()
        val none = detail("AD013800000003-0004")
        Fleet.waitFor { none.findViewById<View>(R.id.layEmpty).visibility == View.VISIBLE }
        // With no pages, the index and both arrows are hidden.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE),
            listOf(R.id.tvIndex, R.id.flLeft, R.id.flRight).map { none.findViewById<View>(it).visibility })

        ShadowToast.reset()
        // A number the store does not hold gives a toast and the empty state.
        val gone = detail("AD013800000009-0009")
        Fleet.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("报警不存在", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, gone.findViewById<View>(R.id.layEmpty).visibility)

        // With no number at all, the empty state and a "-" plate show right after setup, with no
        // wait.
        val unnamed = detail(null)
        assertEquals(View.VISIBLE, unnamed.findViewById<View>(R.id.layEmpty).visibility)
        assertEquals("-", unnamed.window.decorView.text(R.id.tvPlateNo))
    }
}
