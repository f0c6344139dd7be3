/*
 * Job 15, task records, opened from the Me tab: the month's tasks with the month's total cost, the
 * month picker reloading both (an empty month shows the empty view), each month's pages to the end, and a
 * row opening the detail.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.dialog.MonthPickView
import com.jaltelio.driver_client_new.model.response.TaskListData
import com.jaltelio.driver_client_new.ui.adapter.TaskRecordAdapter
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.stubserver.Store
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zyyoona7.wheel.WheelView

import java.util.Calendar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskRecordTest {

    @Before
    fun setUp() {
        Fleet.fresh()
        Fleet.signIn()
    }

    /**
     * Reads the adapter's backing list rather than the laid-out rows, so the counts include rows
     * that are off screen.
     */
    private fun TaskRecordActivity.rows(): List<TaskListData> =
        (findViewById<RecyclerView>(R.id.recyclerView).adapter as TaskRecordAdapter).data

    private fun TaskRecordActivity.row(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        list.scrollToPosition(position)
        Fleet.waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun TaskRecordActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Picks year and month on the month picker as the driver turns its wheels, then confirms. */
    private fun TaskRecordActivity.pick(year: Int, month: Int) {
        findViewById<View>(R.id.tvMonth).performClick()
        // The month picker is a fragment tagged "time" that appears asynchronously, so its wheels
        // are looked up only once its view exists.
        Fleet.waitFor { supportFragmentManager.findFragmentByTag("time")?.view != null }
        val view = (supportFragmentManager.findFragmentByTag("time") as MonthPickView).requireView()
        // Wheel positions are offsets: the year wheel starts at 2019, so 2024 is position 5. The
        // month wheel is zero-based, so March is position 2.
        view.findViewById<WheelView<*>>(R.id.loopView1).setSelectedItemPosition(year - 2019, false)
        view.findViewById<WheelView<*>>(R.id.loopView2).setSelectedItemPosition(month - 1, false)
        view.findViewById<View>(R.id.tv_sure).performClick()
    }

    @Test
    fun monthRecordsWithTotalCostOpenDetail() {
        DataServer.currentIndex = 2
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        Fleet.forgetLastTap()
        main.get().findViewById<View>(R.id.lay_transport_record).performClick()
        // The Intent the Me tab fired is reused to build the records screen, so the screen gets
        // whatever extras the entry passed.
        val entry = shadowOf(main.get()).nextStartedActivity
        assertEquals(TaskRecordActivity::class.java.name, entry.component!!.className)
        main.destroy()
        val records = Robolectric.buildActivity(TaskRecordActivity::class.java, entry).setup().get()
        Fleet.waitFor { records.rows().size == 5 && records.text(R.id.tvCostNum) != "" }
        // The first page's order is fixed as the server returns it. Position 2 is therefore
        // RW0005, the terminated task checked below.
        assertEquals(listOf("RW0001", "RW0002", "RW0005", "RW0004", "RW0003"), records.rows().map { it.taskNo })
        assertEquals("￥ 1230", records.text(R.id.tvCostNum))
        val row = records.row(2)
        assertEquals("80元", row.findViewById<TextView>(R.id.tvMoney).text.toString())
        assertEquals("已终止", row.findViewById<TextView>(R.id.tvState).text.toString())
        row.performClick()
        val next = shadowOf(records).nextStartedActivity
        assertEquals(TaskCompleteDetailActivity::class.java.name, next.component!!.className)
        // The row passes the same taskNo and vehicleId extras that TaskCompleteDetailTest feeds
        // the detail screen.
        assertEquals("RW0005", next.getStringExtra("taskNo"))
        assertEquals("34", next.getStringExtra("vehicleId"))
    }

    /** 17 more tasks this month, 22 in all. */
    private fun addTasks() {
        val store = Fleet.server.store()
        val seeded = store.task("RW0001")
        // The order, operator, vehicle and time are copied from RW0001, so each added task belongs
        // to the same driver and month. The time is openTime when it is non-zero and createTime
        // otherwise.
        for (i in 1..17) store.tasks.add(Store.Task().apply {
            // %04d pads the number to four digits, giving RX0001 through RX0017.
            taskNo = "RX%04d".format(i)
            orderNo = seeded.orderNo
            operId = seeded.operId
            vehicleId = seeded.vehicleId
            createTime = if (seeded.openTime != 0L) seeded.openTime else seeded.createTime
        })
    }

    @Test
    fun pickedMonthReloadsListAndCostAndEmptyMonthShowsEmptyView() {
        addTasks()
        val records = Robolectric.buildActivity(TaskRecordActivity::class.java).setup().get()
        val refresh = records.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // This month's 22 tasks page up to their end, then each month loads its own pages.
        fun allPages() {
            // With 22 tasks, the first page holds 20 and the second the remaining 2. A third
            // load-more finds nothing, after which autoLoadMore returns false because no more
            // pages are expected.
            Fleet.waitFor { records.rows().size == 20 }
            assertTrue(refresh.autoLoadMore())
            Fleet.waitFor { records.rows().size == 22 }
            refresh.autoLoadMore()
            Fleet.waitFor { !refresh.isLoading }
            assertFalse(refresh.autoLoadMore())
        }
        allPages()
        // tvMonth reads yyyy-MM. Splitting on the dash keeps the current month, for example [2024,
        // 6], so the test can pick it again later.
        val month = records.text(R.id.tvMonth).split("-").map { it.toInt() }
        // Calendar.MONTH is zero-based, hence the +1 when the month is passed to pick and
        // formatted. Subtracting one month from January rolls back into December of the previous
        // year.
        val last = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
        records.pick(last.get(Calendar.YEAR), last.get(Calendar.MONTH) + 1)
        Fleet.waitFor { records.rows().size == 2 && records.text(R.id.tvCostNum) == "￥ 660" }
        assertEquals(listOf("RW0007", "RW0006"), records.rows().map { it.taskNo })
        assertEquals(String.format("%04d-%02d", last.get(Calendar.YEAR), last.get(Calendar.MONTH) + 1), records.text(R.id.tvMonth))
        // Going back to the current month must page from the start again, 20 rows and then 22, not
        // carry on from the earlier list.
        records.pick(month[0], month[1])
        allPages()

        records.pick(2019, 3)
        Fleet.waitFor { records.rows().isEmpty() && records.text(R.id.tvCostNum) == "￥ 0" }
        assertEquals("2019-03", records.text(R.id.tvMonth))
        // With no data, position 0 holds the adapter's empty view, so row(0) returns that view
        // rather than a task row.
        val empty = records.row(0).findViewById<TextView>(R.id.tvTip)
        assertEquals("暂无完结任务", empty.text.toString())
    }

    @Test
    fun failedPagesCloseTheirSpinnersAndStaleRowsTakeNoTap() {
        addTasks()
        val records = Robolectric.buildActivity(TaskRecordActivity::class.java).setup().get()
        val refresh = records.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        Fleet.waitFor { records.rows().size == 20 }
        Fleet.offline {
            assertTrue(refresh.autoLoadMore())
            // A failed load-more must close both the footer spinner and the loading dialog.
            Fleet.waitFor { !refresh.isLoading && !records.loadingDialog.isShowing }
        }
        // The page that failed is the one asked for next.
        assertTrue(refresh.autoLoadMore())
        Fleet.waitFor { records.rows().size == 22 }
        Fleet.offline {
            assertTrue(refresh.autoRefresh())
            Fleet.waitFor { !refresh.isRefreshing }
        }
        // The failed refresh emptied the list, so the next load-more starts again at page 1.
        assertTrue(refresh.autoLoadMore())
        Fleet.waitFor { !refresh.isLoading }
        // Twenty rows means that load-more fetched page 1, not page 3.
        assertEquals(20, records.rows().size)

        // A row of the month left behind, tapped before the new month's list arrives, opens nothing.
        val stale = records.row(2)
        // The queue is emptied so that any activity found afterwards can only have come from the
        // stale tap.
        shadowOf(records).clearNextStartedActivities()
        Fleet.stalled {
            records.pick(2019, 3)
            // Inside the stalled block the new month's response has not arrived, so the tapped row
            // still belongs to the old list.
            stale.performClick()
        }
        assertNull(shadowOf(records).nextStartedActivity)
    }
}
