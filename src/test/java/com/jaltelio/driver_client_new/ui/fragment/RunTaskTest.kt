/*
 * Job 12, running a task: the screen follows the server as the driver slides a task to its end
 * (route, vehicle, position check, speech, phone, navigation, totals); each state's slide; the
 * position check's question and a refused change. The helpers at the end serve jobs 11-14.
 */
package com.jaltelio.driver_client_new.ui.fragment

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.navi.AmapNaviPage
import com.iflytek.cloud.SpeechSynthesizer
import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.ui.activity.TaskCompleteDetailActivity
import com.jaltelio.driver_client_new.ui.activity.TaskDetailActivity
import com.jaltelio.driver_client_new.view.slide.SlideView

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler

import java.util.concurrent.TimeUnit

import kotlin.math.abs

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * As in RouteMapTest, setUp puts the polls on a test clock and signs driver01 in before any screen
 * opens.
 */
@RunWith(RobolectricTestRunner::class)
class RunTaskTest {

    private lateinit var clock: TestScheduler

    @Before
    fun setUp() {
        Fleet.fresh()
        clock = pollClock()
        Fleet.signIn()
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * A getter, so each use reads the server's store at that moment. The test object is built
     * before setUp calls Fleet.fresh, so a value captured then could be out of date.
     */
    private val store get() = Fleet.server.store()

    /**
     * Drags the slider and then waits, firing due polls, for the next text. Passing enabled =
     * false expects that text with the slide locked, while the server has still to take its own
     * step.
     */
    private fun TaskDetailActivity.slide(next: String?, enabled: Boolean = true) {
        findViewById<SlideView>(R.id.slider).drag()
        expectSlide(clock, next, enabled)
    }

    /** A step the server takes by itself (station, site), seen at the next 10 s poll. */
    private fun serverStep() {
        Fleet.server.tick()
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
    }

    /**
     * Reads the private mSynthesizer field of the first FragmentTaskDetail by reflection, so the
     * test can check what was last spoken.
     */
    private fun TaskDetailActivity.speech() = FragmentTaskDetail::class.java.getDeclaredField("mSynthesizer")
        .apply { isAccessible = true }.get(supportFragmentManager.fragments.first { it is FragmentTaskDetail }) as SpeechSynthesizer

    private fun TaskDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun driverSlidesTaskToItsEnd() {
        val screen = openTask("RW0001")
        screen.expectSlide(clock, "开始任务")
        assertEquals("RW0001", screen.text(R.id.tvTaskNo))
        // After the first slide, the next text shows but stays disabled, and a dialog whose only
        // content is a ProgressBar is showing.
        screen.slide("已到达装料口，开始装料", false)
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) is ProgressBar })
        // Once the server takes its own step, the slide is enabled again, and the broadcast text
        // is both shown on screen and spoken.
        serverStep()
        screen.expectSlide(clock, "已到达装料口，开始装料")
        assertEquals("请赶往2号装料口装料", screen.text(R.id.tvBroadcast))
        assertEquals("请赶往2号装料口装料", screen.speech().spokenText)
        screen.slide("已完成装料，开始运输")
        screen.slide("到达目的地")

        val map = screen.findViewById<MapView>(R.id.map).map
        // Route points are [longitude, latitude] in the store, so each is swapped before comparing
        // with the drawn polyline and its two end markers.
        val route = store.route("R1").path.map { LatLng(it[1], it[0]) }
        Fleet.waitFor { map.polylines.isNotEmpty() }
        assertEquals(route, map.polylines.single().points)
        assertEquals(setOf(route.first(), route.last()), map.markers.map { it.position }.toSet())
        tap(screen.findViewById(R.id.flPhone))
        assertEquals(Uri.parse("tel:13700000001"), shadowOf(screen).nextStartedActivity.data)
        tap(screen.findViewById(R.id.imgNavi))
        assertEquals(route.last(), AmapNaviPage.getInstance().lastParams!!.end!!.coordinate)

        // Moves the server clock 31 minutes ahead and fires one poll; after that a marker with
        // snippet "veh" appears. Its position must match the store's live point, which is
        // [longitude, latitude], within 1e-5 degrees of summed latitude and longitude error.
        Fleet.server.advanceClock(31 * 60000L)
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        Fleet.waitFor { map.markers.any { it.snippet == "veh" } }
        val at = store.live(store.vehicle(34))
        val veh = map.markers.single { it.snippet == "veh" }.position!!
        assertTrue(abs(veh.latitude - at[1]) + abs(veh.longitude - at[0]) < 1e-5)

        screen.slide("开始卸料", false)
        serverStep()
        screen.expectSlide(clock, "开始卸料")
        screen.slide("已完成卸料,开始返程")
        screen.slide("已回程，任务完成")
        // After the return slide the map is redrawn, and navigation now ends at a named station
        // rather than at the route's last point.
        Fleet.waitFor { map.polylines.isNotEmpty() }
        tap(screen.findViewById(R.id.imgNavi))
        assertEquals("郑州中建商砼站", AmapNaviPage.getInstance().lastParams!!.end!!.name)
        // The final slide hides the slider. The mileage must then read as a whole number starting
        // 1-9 with one decimal and "km": 12.3km matches, while 0.5km does not.
        screen.slide(null)
        Fleet.waitFor { screen.text(R.id.tvMiles).matches(Regex("总里程 [1-9]\\d*\\.\\dkm")) }
        assertTrue(screen.text(R.id.tvTotalTime).startsWith("总耗时 "))
        tap(screen.findViewById(R.id.btnDetail))
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(TaskCompleteDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("RW0001", detail.getStringExtra("taskNo"))
    }

    @Test
    fun eachStateShowsItsSlide() {
        // Fetched once. moveTo then sets its state directly on each pass, without any driver
        // action.
        val task = store.task("RW0001")
        val screen = openTask("RW0001")
        screen.expectSlide(clock, "开始任务")
        store.updateState(store.account("driver01"), "RW0001", null, null, "-1")
        // States 1 and 5 show the same text as 0 and 4, and states 7 and 10 show no slide at all.
        val slides = listOf(0 to "已到达装料口，开始装料", 1 to "已到达装料口，开始装料", 2 to "已完成装料，开始运输",
            3 to "到达目的地", 4 to "开始卸料", 5 to "开始卸料", 6 to "已拒收，开始返程", 7 to null,
            8 to "已完成卸料,开始返程", 9 to "已回程，任务完成", 10 to null)
        for ((state, text) in slides) {
            store.moveTo(task, state, store.now())
            clock.advanceTimeBy(10, TimeUnit.SECONDS)
            // Every state except 0 and 4 expects the slide enabled. For example, state 2 must show
            // its text and accept a drag, while state 4 shows its text locked.
            screen.expectSlide(clock, text, state != 0 && state != 4)
            // In state 6 the driver slides once; the next moveTo then overrides the state the
            // slide reached.
            if (state == 6) screen.slide("已回程，任务完成")
        }
    }

    @Test
    fun farFromSiteAsksFirstAndStaleSlideIsRefused() {
        // RW0002 starts in state 3, so its first slide is the arrival one.
        val screen = openTask("RW0002")
        screen.expectSlide(clock, "到达目的地")
        // The driver slides twice. The first question is answered No, and the next pass checks the
        // task is still in state 3; the second is answered Yes.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            assertEquals(3, store.task("RW0002").state)
            // Remembered so the wait below accepts only a dialog opened by this drag.
            val before = ShadowDialog.getLatestDialog()
            screen.findViewById<SlideView>(R.id.slider).drag()
            var ask: AlertDialog? = null
            Fleet.waitFor { ask = ShadowDialog.getLatestDialog() as? AlertDialog; ask != null && ask != before }
            assertEquals("定位显示目前您尚未到达目的地，是否确认到达目的地", ask!!.findViewById<TextView>(android.R.id.message)!!.text)
            ask!!.getButton(button).performClick()
        }
        screen.expectSlide(clock, "开始卸料", false)
        serverStep()
        screen.expectSlide(clock, "开始卸料")

        // Another phone unloads and starts back before this screen polls again.
        store.updateState(store.account("driver01"), "RW0002", null, null, "8")
        // The store moves to states 8 and then 9 while the screen still shows the unload slide.
        // The drag sends the now stale change, the server refuses it with a toast, and the next
        // poll brings the screen up to the last slide.
        store.updateState(store.account("driver01"), "RW0002", null, null, "9")
        screen.findViewById<SlideView>(R.id.slider).drag()
        Fleet.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("当前状态为返程，不能变更为卸料中", ShadowToast.getTextOfLatestToast())
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        screen.expectSlide(clock, "已回程，任务完成")
    }
}

/** Runs the app's 10 s polls (RxJava intervals on the computation scheduler) on a test clock. */
internal fun pollClock(): TestScheduler {
    // Each call makes a new clock and replaces any earlier handler, so every test must call it
    // again, and after RxJavaPlugins.reset it no longer applies.
    Fleet.forgetLastTap()
    return TestScheduler().also { clock -> RxJavaPlugins.setComputationSchedulerHandler { clock } }
}

/** A tap past ViewUtil's double-tap guard: the test clock stands still between taps. */
internal fun tap(view: View) {
    // Clears the remembered tap time first, because the test clock does not move between taps and
    // the guard would otherwise treat the second tap as a double tap.
    Fleet.forgetLastTap()
    view.performClick()
}

/**
 * Collects the text of every TextView depth-first in child order; views of any other kind add
 * nothing.
 */
internal fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

internal fun openTask(taskNo: String): TaskDetailActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity::class.java).putExtra("taskNo", taskNo)
    // setup takes the screen through create, start and resume, so its first requests and polls are
    // already scheduled when it returns.
    return Robolectric.buildActivity(TaskDetailActivity::class.java, intent).setup().get()
}

/** Polls until the slide shows the text and enabled state (null text: no slide). */
internal fun TaskDetailActivity.expectSlide(clock: TestScheduler, text: String?, enabled: Boolean = true) {
    val slider = findViewById<SlideView>(R.id.slider)
    Fleet.waitFor {
        // triggerActions runs only the tasks due at the clock's current time and never moves the
        // clock, so callers advance it first when they need a new poll.
        clock.triggerActions()
        if (text == null) slider.visibility == View.GONE
        else slider.visibility == View.VISIBLE && slider.texts() == listOf(text) && slider.isEnabled == enabled
    }
}

/** The driver drags the slide's thumb to the far end and lets go. */
internal fun SlideView.drag() {
    // Fails unless the SlideView has exactly one SeekBar child.
    val bar = (0 until childCount).map { getChildAt(it) }.single { it is SeekBar }
    val time = SystemClock.uptimeMillis()
    // All four events share one timestamp and sit at mid-height. For a bar 400 wide, x goes 1,
    // 200, 399 and then lifts at 399.
    for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_MOVE to bar.width / 2f,
            MotionEvent.ACTION_MOVE to bar.width - 1f, MotionEvent.ACTION_UP to bar.width - 1f)) {
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, bar.height / 2f, 0))
    }
}
