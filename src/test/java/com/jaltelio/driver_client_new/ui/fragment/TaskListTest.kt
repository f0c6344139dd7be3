/*
 * Job 11, the task list: the driver's current tasks with their state, the message badge, the QR
 * code, opening a task and pulling to refresh; a driver without a vehicle gets the empty view and
 * the bind tip instead of the messages.
 */
package com.jaltelio.driver_client_new.ui.fragment

import android.os.Looper
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.ui.activity.MainActivity
import com.jaltelio.driver_client_new.ui.activity.TaskDetailActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler

import java.util.concurrent.TimeUnit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * setUp does not sign in, because each test signs in with its own account.
 */
@RunWith(RobolectricTestRunner::class)
class TaskListTest {

    private lateinit var clock: TestScheduler

    @Before
    fun setUp() {
        Fleet.fresh()
        clock = pollClock()
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * Signs in, then clears the activities started so far (the login starts the main screen), so
     * later nextStartedActivity checks see only what the list starts. triggerActions then runs any
     * poll already due at the clock's start.
     */
    private fun taskTab(account: String, password: String): MainActivity {
        Fleet.signIn(account, password)
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.showTab(1)
        clock.triggerActions()
        return main
    }

    @Test
    fun listsCurrentTasksAndOpensOne() {
        val main = taskTab("driver01", "123456")
        val rows = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for two rows and for a message badge containing 4.
        Fleet.waitFor { rows.childCount == 2 && main.findViewById<View>(R.id.flMsg).texts().contains("4") }
        // The first two texts of each row are the task number and its state.
        assertEquals(listOf("RW0001", "未开始"), rows.getChildAt(0).texts().take(2))
        assertEquals(listOf("RW0002", "进行中"), rows.getChildAt(1).texts().take(2))

        tap(main.findViewById(R.id.flQRCode))
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().contains("车辆二维码"))
        rows.getChildAt(1).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(TaskDetailActivity::class.java.name, open.component!!.className)
        assertEquals("RW0002", open.getStringExtra("taskNo"))

        val store = Fleet.server.store()
        // Ends RW0002 on the server, and the pull-to-refresh must leave only RW0001. autoRefresh
        // returns true once it has started, and the wait keeps firing due polls until refreshing
        // stops.
        store.moveTo(store.task("RW0002"), 10, store.now())
        val refresh = main.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        assertTrue(refresh.autoRefresh())
        Fleet.waitFor { clock.triggerActions(); rows.childCount == 1 && !refresh.isRefreshing }
        assertEquals("RW0001", rows.getChildAt(0).texts().first())
    }

    @Test
    fun withoutVehicleEmptyListAndBindTip() {
        val main = taskTab("driver03", "111111")
        val rows = main.findViewById<RecyclerView>(R.id.recyclerView)
        // The rows hold only the empty view's text, since driver03 has no task here.
        Fleet.waitFor { rows.texts().contains("暂无运输任务") }
        assertEquals(View.GONE, main.findViewById<View>(R.id.flQRCode).visibility)
        tap(main.findViewById(R.id.flMsg))
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().contains("请先绑定车辆"))
        // Tapping the messages only shows the tip dialog and starts no screen.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun aSlowRequestGivesWayToTheNextTickAndNothingReachesAGoneView() {
        val errors = mutableListOf<Throwable>()
        // Collects any error RxJava cannot deliver, such as a late response to a disposed
        // subscriber, which would otherwise be thrown.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        Fleet.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().showTab(1)
        clock.triggerActions()
        val rows = main.get().findViewById<RecyclerView>(R.id.recyclerView)
        Fleet.waitFor { rows.childCount == 2 }
        // Two ticks come while the server has not answered; then the driver leaves.
        Fleet.stalled {
            // Each advance fires a poll whose request the stalled server does not answer.
            repeat(2) {
                clock.advanceTimeBy(10, TimeUnit.SECONDS)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // The screen is torn down while those requests are still open.
            main.pause().stop().destroy()
        }
        // Gives the held requests time to finish. None of them may reach the destroyed screen or
        // end as an undelivered error.
        Fleet.idleFor(1000)
        assertEquals(emptyList<Throwable>(), errors)
    }
}
