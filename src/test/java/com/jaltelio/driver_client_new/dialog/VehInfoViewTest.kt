/*
 * Job 19, the vehicle card over the monitor map: what it shows of the tapped vehicle, and its
 * buttons for the current task, the trail and the playback of a picked time window and live video;
 * the checks of the window and of the video device it makes first.
 */
package com.jaltelio.driver_client_new.dialog

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.ui.activity.TaskDetailActivity
import com.jaltelio.driver_client_new.ui.activity.TrackActivity
import com.jaltelio.driver_client_new.ui.fragment.MonitorScreen
import com.jaltelio.driver_client_new.video.VideoPlayActivity
import com.jaltelio.driver_client_new.video.VideoPlayBackActivity
import com.zyyoona7.wheel.WheelView

import io.reactivex.plugins.RxJavaPlugins

import java.util.Calendar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VehInfoViewTest {

    @Before
    fun setUp() {
        // Only a fresh server and cleared preferences are set up; this class does not sign in
        // through the login screen.
        Fleet.fresh()
    }

    @After
    fun tearDown() {
        // RxJava's global plugin hooks are reset after each test, so none carry over to the next
        // test in this JVM.
        RxJavaPlugins.reset()
    }

    private fun VehInfoView.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /**
     * Clicks go through MonitorScreen.tap with the view found inside the card's own view.
     */
    private fun VehInfoView.click(id: Int) = MonitorScreen.tap(requireView().findViewById<View>(id))

    /** Turns the wheels of the start or end picker to now plus the minutes, and confirms. */
    private fun VehInfoView.pick(layId: Int, tag: String, minutes: Int): String {
        // This opens the picker for the row, then finds it among the card's child fragments by the
        // tag it was shown with.
        click(layId)
        // The picked time is now shifted by the given minutes; -60 gives the same clock time one
        // hour earlier.
        val c = Calendar.getInstance().apply { add(Calendar.MINUTE, minutes) }
        val picker = (childFragmentManager.findFragmentByTag(tag) as TimePickView).requireView()
        // Wheel positions come from the calendar fields. Calendar's MONTH is already zero-based
        // and is used as is, DAY_OF_MONTH starts at 1 and is moved down by one, and hour and
        // minute are used directly. No wheel is set for seconds.
        listOf(R.id.loopView1 to c[Calendar.YEAR] - 2019, R.id.loopView2 to c[Calendar.MONTH], R.id.loopView3 to c[Calendar.DAY_OF_MONTH] - 1,
            R.id.loopView4 to c[Calendar.HOUR_OF_DAY], R.id.loopView5 to c[Calendar.MINUTE]).forEach { (id, position) ->
            picker.findViewById<WheelView<*>>(id).setSelectedItemPosition(position, false)
        }
        picker.findViewById<View>(R.id.tv_sure).performClick()
        // The picked value is returned as "yyyy-MM-dd HH:mm" from the same Calendar, so the caller
        // can compare it with the extras sent.
        return "%tF %<tR".format(c)
    }

    private fun MonitorScreen.started(screen: Class<*>): Intent {
        // peekNextStartedActivity leaves the intent in place, so waiting does not consume it; the
        // next call then takes it and checks its class.
        Fleet.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        return shadowOf(main).nextStartedActivity.also { assertEquals(screen.name, it.component!!.className) }
    }

    /**
     * Returns the message of the latest alert dialog. When there is none, toString on null gives
     * the text "null", never a Kotlin null, so comparisons simply fail.
     */
    private fun tip() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text.toString()

    @Test
    fun cardShowsTappedVehicleAndOpensTaskTrailPlaybackAndLiveVideo() {
        val screen = MonitorScreen()
        // The card for this first vehicle is expected to hide the task button.
        var card = screen.openCard("013800000002")
        assertEquals("豫A23456 | 12", card.text(R.id.tvVehNo))
        assertEquals(View.GONE, card.requireView().findViewById<View>(R.id.tvOrderDetail).visibility)

        card = screen.openCard("013800000001")
        assertEquals("豫A12345 | 08", card.text(R.id.tvVehNo))
        assertEquals("在线", card.text(R.id.tvStatus))
        assertEquals("高新区科学大道工地", card.text(R.id.tvSiteName))
        // The last position must read as decimal degrees, with the latitude prefix and 34.x first,
        // then the longitude prefix and 113.x.
        assertTrue(card.text(R.id.tvLastAddress).matches(Regex("北纬34\\.\\d+° 东经113\\.\\d+°")))
        // Only the shape of the update time is checked, not its value.
        assertTrue(card.text(R.id.tvUpdateTime).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        card.click(R.id.tvOrderDetail)
        assertEquals("RW0002", screen.started(TaskDetailActivity::class.java).getStringExtra("taskNo"))

        card.click(R.id.layTrail)
        // The start is an hour before now and the end is now. Picked at 08:15, for example, the
        // start is 07:15 and the end 08:15.
        val from = card.pick(R.id.layStart, "start", -60)
        val to = card.pick(R.id.layEnd, "end", 0)
        card.click(R.id.tvSearch)
        val trail = screen.started(TrackActivity::class.java)
        // The card sends whole minutes with ":00" appended as seconds, so a pick ending in 07:15
        // is expected as 07:15:00.
        assertEquals("$from:00", trail.getStringExtra("startTime"))
        assertEquals("$to:00", trail.getStringExtra("endTime"))

        // A new card is opened for each action below.
        card = screen.openCard("013800000001")
        card.click(R.id.layBack)
        card.pick(R.id.layStart, "start", -60)
        card.pick(R.id.layEnd, "end", 0)
        card.click(R.id.tvSearch)
        // The playback start is compared with the trail's start, which was picked with the same
        // -60 offset.
        assertEquals("$from:00", screen.started(VideoPlayBackActivity::class.java).getStringExtra("startTime"))

        card = screen.openCard("013800000001")
        card.click(R.id.btnVideo)
        // Live video is started with the card's device number.
        assertEquals("013800000001", screen.started(VideoPlayActivity::class.java).getStringExtra("deviceNo"))
    }

    @Test
    fun cardRefusesIncompleteOrReversedWindowAndVideoWithoutDevice() {
        val screen = MonitorScreen()
        var card = screen.openCard("013800000001")
        card.click(R.id.layTrail)
        // Searching with no start picked shows a tip and starts nothing.
        card.click(R.id.tvSearch)
        assertEquals("请选择开始时间", tip())
        card.pick(R.id.layStart, "start", 0)
        // The end is an hour before the start, so the reversed window is refused with its own tip.
        card.pick(R.id.layEnd, "end", -60)
        card.click(R.id.tvSearch)
        assertEquals("结束时间应该大于开始时间!", tip())
        // This is a one-hour window about a year back: the start is -366 * 24 * 60 = -527040
        // minutes and the end 60 minutes later. It passes the card's checks, and the tip comes
        // from the reply, so it is waited for.
        card.pick(R.id.layStart, "start", -366 * 24 * 60)
        card.pick(R.id.layEnd, "end", -366 * 24 * 60 + 60)
        card.click(R.id.tvSearch)
        Fleet.waitFor { tip() == "暂无历史轨迹！" }

        // This vehicle is expected to have no video device, so live video is refused with a tip.
        card = screen.openCard("013800000004")
        card.click(R.id.btnVideo)
        assertEquals("当前车辆未安装视频监控设备", tip())
        card.click(R.id.layBack)
        // For the same vehicle, the playback row leaves the bottom picker hidden.
        assertEquals(View.GONE, card.requireView().findViewById<View>(R.id.layBottom).visibility)
        // None of the refusals starts another screen.
        assertNull(shadowOf(screen.main).nextStartedActivity)
    }
}
