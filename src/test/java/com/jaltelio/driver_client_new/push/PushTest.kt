/*
 * Job 27, push messages: custom messages sent to the driver's alias through the JPush stand-in
 * become the notifications MyReceiver builds (a task message speaks its report and raises the
 * unread badge, an alarm the alarm dot), and tapping one opens the main screen on the tab its
 * type asks for; then the push settings' switches, other aliases and a signed-out app.
 */
package com.jaltelio.driver_client_new.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.Switch

import cn.jpush.android.api.PushServer

import com.iflytek.cloud.SpeechSynthesizer
import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.ui.activity.MainActivity
import com.jaltelio.driver_client_new.ui.activity.MessageListActivity
import com.jaltelio.driver_client_new.ui.activity.PushSettingActivity
import com.jaltelio.driver_client_new.ui.fragment.TaskFragment
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.SpeechUtil
import com.jaltelio.stubserver.Store

import java.time.Duration

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

import q.rorbin.badgeview.QBadgeView

@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * Read on each use, so it always gives the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Fleet.fresh()
        // Signing in gives the app the alias that the first test checks.
        Fleet.signIn()
    }

    /** The cloud sends a custom message; the clock moves on so each notification gets its own id. */
    private fun push(type: String, title: String, content: String, params: String = "", report: String = "", toAlias: String? = null): Int {
        // The extras travel as one JSON string holding the type, the params and the report text.
        val extra = JSONObject().put("type", type).put("params", params).put("report", report).toString()
        // The returned count is how many receivers the message reached. The tests expect 1 for
        // this driver's alias or for no alias, and 0 for another driver's.
        val reached = PushServer.pushCustomMessage(app, title, content, extra, toAlias)
        // Idling runs the receiver and whatever it posts to the main thread before the caller
        // looks at notifications.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowSystemClock.advanceBy(Duration.ofMillis(10))
        return reached
    }

    /**
     * Returns every notification the manager still holds.
     */
    private fun shown(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The title is read from the big-title extra, not from EXTRA_TITLE.
     */
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString()

    /** Taps the notification: the system starts what its PendingIntent holds. */
    private fun Notification.tap(): Intent {
        // The PendingIntent must be immutable, or the test fails before sending it.
        assertTrue(shadowOf(contentIntent).isImmutable)
        contentIntent.send()
        // The started intent is read from the application, because a PendingIntent starts
        // activities outside any activity.
        return shadowOf(app).nextStartedActivity
    }

    /**
     * The private synthesizer is read by reflection. When none exists, spoken() returns null.
     */
    private fun spoken() = (SpeechUtil::class.java.getDeclaredField("mSynthesizer").apply { isAccessible = true }.get(SpeechUtil) as SpeechSynthesizer?)?.spokenText

    private fun MainActivity.taskBadge(): String {
        // The task tab's badge is taken as the last child of its frame.
        val target = supportFragmentManager.fragments.first { it is TaskFragment }.requireView().findViewById<FrameLayout>(R.id.flMsg)
        return (target.getChildAt(target.childCount - 1) as QBadgeView).text.toString()
    }

    @Test
    fun pushesAreShownAndOpenTheirTab() {
        assertEquals("driver_12", PushServer.alias(app))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tab 1 is shown so the task fragment has a view to read the badge from.
        main.showTab(1)
        // The seeded state is expected to give 4 unread before any push.
        Fleet.waitFor { main.taskBadge() == "4" }

        val store = Fleet.server.store()
        // The message is added under the store's lock, the same lock Fleet.stalled holds, so the
        // server does not serve requests while it is being added.
        synchronized(store) { store.messages.add(Store.Message().apply { id = "9010"; operId = 12; type = 26; remark = "RW0002" }) }
        // Once the push is handled, the badge is expected to go from 4 to 5, matching the message
        // just added to the store.
        assertEquals(1, push("26", "新任务", "您有一个新的运输任务", "RW0002", "您有新的运输任务，请及时处理", "driver_12"))
        Fleet.waitFor { main.taskBadge() == "5" }
        // The report field, not the content, is what gets spoken.
        assertEquals("您有新的运输任务，请及时处理", spoken())
        // single() also asserts that this is the only notification so far.
        val task = shown().single()
        assertEquals("新任务", task.title())
        assertEquals("您有一个新的运输任务", task.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // A task message leaves the alarm dot hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.tabAlarmView).visibility)

        assertEquals(1, push("1", "超速报警", "豫A12345 超速行驶", toAlias = "driver_12"))
        // No wait is needed here, because the dot is already visible after push's idle.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tabAlarmView).visibility)

        val openTask = task.tap()
        assertEquals(MainActivity::class.java.name, openTask.component!!.className)
        // The tap intent carries the title, the content, the type under "key_type" and the params,
        // all as String extras.
        assertEquals(listOf("新任务", "您有一个新的运输任务", "26", "RW0002"), listOf("title", "content", "key_type", "params").map { openTask.getStringExtra(it) })
        val fromTask = Robolectric.buildActivity(MainActivity::class.java, openTask).setup().get()
        // Opening from a task notification selects tab 1 and goes on to the message list.
        assertEquals(1, DataServer.currentIndex)
        assertEquals(MessageListActivity::class.java.name, shadowOf(fromTask).nextStartedActivity.component!!.className)

        val fromAlarm = Robolectric.buildActivity(MainActivity::class.java, shown().first { it.title() == "超速报警" }.tap()).setup().get()
        // An alarm notification selects tab 2 and shows the dot on the new main screen too.
        assertEquals(2, DataServer.currentIndex)
        assertEquals(View.VISIBLE, fromAlarm.findViewById<View>(R.id.tabAlarmView).visibility)
    }

    @Test
    fun switchesAliasAndSessionDecideWhatIsShown() {
        val settings = Robolectric.buildActivity(PushSettingActivity::class.java).setup().get()
        // Each click turns its switch off, as the two asserts below confirm.
        settings.findViewById<Switch>(R.id.overSpeed).performClick()
        settings.findViewById<Switch>(R.id.message).performClick()
        assertFalse(DataServer.mSwitchOverSpeed)
        assertFalse(DataServer.mSwitchMessage)
        // Kept to show that the suppressed task push below speaks nothing new.
        val spokenBefore = spoken()

        push("1", "超速报警", "豫A12345 超速行驶")
        push("26", "新任务", "您有一个新的运输任务", "RW0002", "您有新的运输任务")
        push("27", "通知", "关于加强冬季行车安全的通知")
        push("99", "未知", "未知类型的消息")
        push("3", "洒水报警", "豫A12345 疑似洒料")
        push("30", "ADAS报警", "豫A12345 疲劳驾驶")
        // Of the six pushes, only these two titles are expected to appear. The others are dropped
        // by the switches turned off above or by their type.
        assertEquals(setOf("洒水报警", "ADAS报警"), shown().map { it.title() }.toSet())
        assertEquals(spokenBefore, spoken())

        // A message for another driver's alias reaches no one and adds no notification.
        assertEquals(0, push("3", "洒水报警", "发给别的司机", toAlias = "driver_13"))
        DataServer.mUserToken = ""
        // After the token is cleared the message still reaches the device, but no third
        // notification is shown.
        assertEquals(1, push("4", "偏离报警", "豫A12345 偏离规定路线"))
        assertEquals(2, shown().size)
    }
}
