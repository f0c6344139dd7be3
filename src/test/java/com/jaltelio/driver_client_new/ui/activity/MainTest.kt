/*
 * Job 3, the main screen: the tabs switch, the Me tab's badge shows the server's unread count and
 * follows read messages, and the tab's red dot shows on an alarm push until the alarms are opened.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.view.View
import android.widget.FrameLayout

import cn.jpush.android.api.PushServer

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.ui.fragment.MeFragment
import com.jaltelio.driver_client_new.ui.fragment.MonitorFragment
import com.jaltelio.driver_client_new.ui.fragment.TaskFragment
import com.jaltelio.driver_client_new.ui.fragment.me
import com.jaltelio.driver_client_new.ui.fragment.tap
import com.jaltelio.driver_client_new.utils.DataServer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import q.rorbin.badgeview.QBadgeView

/**
 * Each test drives one signed-in MainActivity under Robolectric, using Fleet for a stub server and
 * for waitFor, which polls a condition. Between steps the test reads state straight from
 * DataServer's static fields, currentIndex and mUnReadMessageCount. The steps must run in order.
 * The pushes come before the Me tab is opened. The unread badge is cleared from a separate
 * MessageListActivity. The second MainActivity is built only after the first left currentIndex at
 * 2, which is why it opens on the Me tab.
 */
@RunWith(RobolectricTestRunner::class)
class MainTest {

    @Before
    fun setUp() {
        Fleet.fresh()
    }

    /**
     * single() throws if no fragment, or more than one, has a view and is not hidden, so each call
     * also checks that exactly one tab is showing.
     */
    private fun MainActivity.shown() = supportFragmentManager.fragments.single { it.view != null && !it.isHidden }

    private fun MainActivity.dot() = findViewById<View>(R.id.tabAlarmView)

    /**
     * Only the JSON's type field varies between pushes: "26" must leave the tab's dot hidden,
     * while "1" and "30" must show it.
     */
    private fun MainActivity.push(type: String) =
        PushServer.pushCustomMessage(this, "提醒", "豫A12345", """{"type":"$type","params":"","report":""}""")

    @Test
    fun tabsSwitchBadgeFollowsReadsAlarmDotShowsAndHides() {
        Fleet.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.shown() is MonitorFragment)
        main.push("26")
        // A push of type 26 makes no visible change to wait on, so this wait's condition is simply
        // true.
        Fleet.waitFor { true }
        assertEquals(View.GONE, main.dot().visibility)
        main.push("1")
        Fleet.waitFor { main.dot().visibility == View.VISIBLE }

        main.findViewById<View>(R.id.tvTask).performClick()
        assertTrue(main.shown() is TaskFragment)
        main.findViewById<View>(R.id.tvMe).performClick()
        assertTrue(main.shown() is MeFragment)
        // The second MainActivity built at the end of this test relies on currentIndex still being
        // 2 here, so that it opens on the Me tab.
        assertEquals(2, DataServer.currentIndex)
        assertEquals(View.VISIBLE, main.me().findViewById<View>(R.id.alarmView).visibility)
        // Opening the alarm records must start AlarmActivity and clear both dots, the tab's and
        // the Me tab's alarmView.
        tap(main.me().findViewById(R.id.lay_alarm_record))
        assertEquals(AlarmActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(View.GONE, main.dot().visibility)
        assertEquals(View.GONE, main.me().findViewById<View>(R.id.alarmView).visibility)

        val msg = main.me().findViewById<FrameLayout>(R.id.flMsg)
        // The badge is the one QBadgeView among flMsg's children, so a second badge attached there
        // would fail single().
        val badge = (0 until msg.childCount).map { msg.getChildAt(it) }.filterIsInstance<QBadgeView>().single()
        // "4" is the stub server's starting unread count; MessagesTest waits for the same number.
        Fleet.waitFor { badge.visibility == View.VISIBLE && badge.text == "4" }
        // The clear is done from a separate MessageListActivity, so the first activity's badge can
        // only hide through state the two share.
        Robolectric.buildActivity(MessageListActivity::class.java).setup().get().findViewById<View>(R.id.flCleanMsg).performClick()
        Fleet.waitFor { badge.visibility == View.GONE }
        assertEquals(0, DataServer.mUnReadMessageCount)

        // Opened again on the Me tab, whose layout has a dot of its own.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This activity opens on MeFragment only because DataServer.currentIndex kept the 2 set
        // above.
        assertTrue(again.shown() is MeFragment)
        again.push("30")
        Fleet.waitFor { again.dot().visibility == View.VISIBLE }
    }
}
