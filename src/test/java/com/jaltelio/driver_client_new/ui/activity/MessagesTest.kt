/*
 * Job 14, messages: the list, reading one (its task opens, on the running or the finished screen),
 * marking all read, with the task tab's badge following; paging, and "clear" with nothing unread.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent
import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.ui.adapter.MessageAdapter
import com.jaltelio.driver_client_new.ui.fragment.pollClock
import com.jaltelio.driver_client_new.ui.fragment.tap
import com.jaltelio.driver_client_new.utils.DataServer
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import io.reactivex.plugins.RxJavaPlugins

import java.util.concurrent.TimeUnit

import org.junit.After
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

import q.rorbin.badgeview.QBadgeView

/**
 * Opens MainActivity and MessageListActivity against the stub server and checks each screen's
 * effect on the server's store and on DataServer.mUnReadMessageCount. The shared helpers find a
 * message row by its task number and capture the next started activity. Every test runs after
 * sign-in, with started activities cleared, so that intents returned later come from the test's
 * own taps. The later tests either mark every stored message read or add unread ones first, which
 * picks which path "clear" takes.
 */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    @Before
    fun setUp() {
        Fleet.fresh()
        // pollClock comes from the fragment tests' helpers; it runs before sign-in.
        pollClock()
        Fleet.signIn()
        // Without this, an intent started during sign-in could be returned by a later
        // nextStartedActivity.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * A getter, so each use reads Fleet.server's store as it is at that moment.
     */
    private val store get() = Fleet.server.store()

    /** Taps the task message of the task. */
    private fun RecyclerView.tapRow(taskNo: String) {
        // Task messages are type 26 and carry the task number in remark. If no row matches, the
        // index is -1 and the lookup below ends with a null, which the !! turns into a failure.
        val position = (adapter as MessageAdapter).data.indexOfFirst { it.type == 26 && it.remark == taskNo }
        scrollToPosition(position)
        // Idles the looper for 600 ms so the scroll settles and the row's view holder exists
        // before it is looked up.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun opened(messages: MessageListActivity): Intent {
        var next: Intent? = null
        // nextStartedActivity hands each intent out once, so the intent is kept inside the
        // condition instead of being read a second time.
        Fleet.waitFor { shadowOf(messages).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun readsMessagesOpensTheirTasksAndClearsTheCount() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.showTab(1)
        val flMsg = main.findViewById<FrameLayout>(R.id.flMsg)
        val badge = (0 until flMsg.childCount).map { flMsg.getChildAt(it) }.filterIsInstance<QBadgeView>().single()
        Fleet.waitFor { badge.text == "4" && badge.visibility == View.VISIBLE }
        tap(flMsg)
        assertEquals(MessageListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val messages = Robolectric.buildActivity(MessageListActivity::class.java).setup().get()
        val rows = messages.findViewById<RecyclerView>(R.id.recyclerView)
        // The stub server starts with eight messages for the driver.
        Fleet.waitFor { rows.adapter!!.itemCount == 8 }
        rows.tapRow("RW0001")
        var open = opened(messages)
        assertEquals(TaskDetailActivity::class.java.name, open.component!!.className)
        assertEquals("RW0001", open.getStringExtra("taskNo"))
        // Reading message 9001, RW0001's, takes the badge from 4 to 3 and marks only that message
        // read on the server.
        Fleet.waitFor { badge.text == "3" }
        assertEquals(1, store.messages.single { it.id == "9001" }.readState)

        rows.tapRow("RW0003")
        open = opened(messages)
        // RW0003 opens TaskCompleteDetailActivity, not TaskDetailActivity, so the screen chosen
        // depends on the task.
        assertEquals(TaskCompleteDetailActivity::class.java.name, open.component!!.className)
        assertEquals("RW0003", open.getStringExtra("taskNo"))

        tap(messages.findViewById(R.id.flCleanMsg))
        Fleet.waitFor { badge.visibility == View.GONE }
        assertEquals(0, DataServer.mUnReadMessageCount)
        // operId 12 is the signed-in driver; all of that driver's messages must be read after the
        // clear.
        assertTrue(store.messages.filter { it.operId == 12 }.all { it.readState == 1 })
        rows.scrollToPosition(0)
        // childCount > 2 keeps an empty or barely laid-out list from passing the all-hidden check.
        Fleet.waitFor { rows.childCount > 2 && (0 until rows.childCount).all { rows.getChildAt(it).findViewById<View>(R.id.imgUnRead).visibility == View.GONE } }
    }

    @Test
    fun pagesAndNothingToClear() {
        // This makes twelve messages, all read. Paging is then 10 on the first page and 2 on the
        // second. The short second page still allows a third load-more, and only after that empty
        // page does autoLoadMore return false.
        store.messages.forEach { it.readState = 1 }
        repeat(4) { store.addMessage(12, 27, "通知$it", "", store.now()).readState = 1 }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val messages = Robolectric.buildActivity(MessageListActivity::class.java).setup().get()
        val rows = messages.findViewById<RecyclerView>(R.id.recyclerView)
        val more = messages.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        Fleet.waitFor { rows.adapter!!.itemCount == 10 }
        assertTrue(more.autoLoadMore())
        Fleet.waitFor { rows.adapter!!.itemCount == 12 && !more.isLoading }
        assertTrue(more.autoLoadMore())
        Fleet.waitFor { !more.isLoading }
        assertFalse(more.autoLoadMore())

        tap(messages.findViewById(R.id.flCleanMsg))
        // With nothing unread, the clear is refused with this toast.
        assertEquals("没有可清除的消息", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedRequestsCloseTheirSpinners() {
        repeat(4) { store.addMessage(12, 27, "通知$it", "", store.now()) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val messages = Robolectric.buildActivity(MessageListActivity::class.java).setup().get()
        val rows = messages.findViewById<RecyclerView>(R.id.recyclerView)
        val more = messages.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Waiting for a nonzero unread count makes the clear below go to the server instead of
        // stopping at the nothing-to-clear toast.
        Fleet.waitFor { rows.adapter!!.itemCount == 10 && DataServer.mUnReadMessageCount > 0 }
        Fleet.offline {
            assertTrue(more.autoLoadMore())
            Fleet.waitFor { !more.isLoading && !messages.loadingDialog.isShowing }
            assertTrue(more.autoRefresh())
            Fleet.waitFor { !more.isRefreshing && !messages.loadingDialog.isShowing }
            // Reset so that the toast read below can only come from the clear.
            ShadowToast.reset()
            tap(messages.findViewById(R.id.flCleanMsg))
            Fleet.waitFor { !messages.loadingDialog.isShowing }
            assertEquals(DataServer.NETWORK_ERROR_MESSAGE, ShadowToast.getTextOfLatestToast())
        }
        // The failed refresh emptied the list, so the next load-more starts again at page 1.
        assertTrue(more.autoLoadMore())
        Fleet.waitFor { !more.isLoading }
        assertEquals(10, rows.adapter!!.itemCount)
        assertTrue(more.autoRefresh())
        Fleet.waitFor { rows.adapter!!.itemCount == 10 && !more.isRefreshing }
        // A refused load-more must still end loading, and the next load-more below must work
        // again.
        Fleet.refused {
            assertTrue(more.autoLoadMore())
            Fleet.waitFor { !more.isLoading }
        }
        assertTrue(more.autoLoadMore())
        Fleet.waitFor { !more.isLoading }
    }
}
