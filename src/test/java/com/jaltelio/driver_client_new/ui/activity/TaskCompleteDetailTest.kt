/*
 * Job 16, a finished task's detail: state, numbers, site, volume, cost, signer, the time nodes with
 * their durations, total mileage and time, the pictures, and the track, video and location entries
 * opened with the task's window; a rejected and a terminated task; video of an offline vehicle.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jaltelio.Fleet
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.video.VideoPlayBackActivity
import com.jaltelio.stubserver.Store
import com.scwang.smartrefresh.layout.SmartRefreshLayout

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
 * Each test starts from a fresh fleet with the driver signed in, then opens the detail screen for
 * one seeded task number and reads its views once loading has settled.
 */
@RunWith(RobolectricTestRunner::class)
class TaskCompleteDetailTest {

    @Before
    fun setUp() {
        Fleet.fresh()
        Fleet.signIn()
        // Reading nextStartedActivity removes the entry it returns, so this loop empties the
        // application's queue of started activities. Anything that sign-in launched is then not
        // mistaken for an activity a later tap opened.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) continue
    }

    /**
     * Opens the detail the way the records list does: a task number plus vehicle id "34". It
     * returns only after the time block is visible, its title has left the layout's default text
     * and the signer is filled. The assertions then read loaded values rather than layout
     * defaults.
     */
    private fun open(taskNo: String): TaskCompleteDetailActivity {
        // Vehicle id "34" is the same store vehicle that the offline-video case later switches off
        // through vehicle(34).
        val intent = Intent().putExtra("taskNo", taskNo).putExtra("vehicleId", "34")
        val detail = Robolectric.buildActivity(TaskCompleteDetailActivity::class.java, intent).setup().get()
        Fleet.waitFor {
            detail.findViewById<View>(R.id.layoutTime).visibility == View.VISIBLE && detail.text(R.id.tvTimeTitle) != "时间" &&
                detail.text(R.id.signPerson) != ""
        }
        return detail
    }

    private fun TaskCompleteDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * A RecyclerView only has a holder for positions it has bound. The row is scrolled into view
     * first, and the code waits for the holder before reading the TextView with the given id from
     * it.
     */
    private fun TaskCompleteDetailActivity.node(position: Int, id: Int): String {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        list.scrollToPosition(position)
        Fleet.waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    /**
     * Taps the view and waits for the activity it launches, because the launch can follow an
     * asynchronous step. The returned Intent is used to check the target class and its extras;
     * reading it also takes it off the queue.
     */
    private fun TaskCompleteDetailActivity.click(id: Int): Intent {
        findViewById<View>(id).performClick()
        var next: Intent? = null
        Fleet.waitFor { next = shadowOf(this).nextStartedActivity; next != null }
        return next!!
    }

    @Test
    fun signedTaskShowsNodesTotalsAndOpensPicturesTrackVideoAndLocation() {
        val detail = open("RW0003")
        assertEquals("已签收", detail.text(R.id.tvOrderStatus))
        assertEquals("RW0003", detail.text(R.id.tvTaskNo))
        assertEquals("DD0003", detail.text(R.id.tvOrderNo))
        assertEquals("360元", detail.text(R.id.tvCostNum))
        assertEquals("郑东新区CBD工地", detail.text(R.id.tvSiteName))
        // The enterprise name is compared with the store's record for enterprise 1001 rather than
        // a literal, so the test follows the seeded data.
        assertEquals(Fleet.server.store().enterprise(1001).enterpriseName, detail.text(R.id.tvEnterpriseName))
        assertEquals("3号", detail.text(R.id.tvFieldName))
        assertEquals("11.8m³", detail.text(R.id.tvCubeCount))
        assertEquals("赵工", detail.text(R.id.signPerson))
        assertEquals("13700000001", detail.text(R.id.signPhone))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.layReason).visibility)
        val task = Fleet.server.store().task("RW0003")
        // The expected mileage comes from the store: the distance device 013800000001 drove
        // between the task's openTime and updateTime, formatted by Store.km the same way the
        // screen must show it.
        val km = Store.km(Fleet.server.store().driven("013800000001", task.openTime, task.updateTime))
        assertEquals("总里程 ${km}km   总耗时 2小时20分", detail.text(R.id.tvTimeTitle))

        // Nine nodes; the rows after production, loading and arrival carry the previous node's time.
        assertEquals(9, detail.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertEquals("车辆已安排", detail.node(0, R.id.tvStateDesc))
        assertEquals("生产耗时20分钟", detail.node(1, R.id.tvDuration))
        assertEquals("装料耗时15分钟", detail.node(3, R.id.tvDuration))
        assertEquals("运输时长30分钟", detail.node(4, R.id.tvDuration))
        assertEquals("任务完成", detail.node(8, R.id.tvStateDesc))

        assertEquals("查看图片(2张)", detail.text(R.id.tvLook))
        val preview = detail.click(R.id.tvLook)
        assertEquals("com.luck.picture.lib.PictureExternalPreviewActivity", preview.component!!.className)
        val pictures = preview.getParcelableArrayListExtra<LocalMedia>(PictureConfig.EXTRA_PREVIEW_SELECT_LIST)!!
        // The preview must list the task's documents as the store's file urls, in the same order.
        assertEquals(task.documents.map { Fleet.server.store().fileUrl(it) }, pictures.map { it.path })

        // The playback window runs from the start of the first record whose currentState is 3 to
        // the end of the last record. Both the track and the video entries must receive exactly
        // this pair.
        val from = Store.fmt(task.records.first { it.currentState == 3 }.start)
        val to = Store.fmt(task.records.last().end)
        val track = detail.click(R.id.layTrack)
        assertEquals(TrackActivity::class.java.name, track.component!!.className)
        assertEquals(listOf("013800000001", from, to), listOf("deviceNo", "startTime", "endTime").map { track.getStringExtra(it) })

        val video = detail.click(R.id.layVideo)
        assertEquals(VideoPlayBackActivity::class.java.name, video.component!!.className)
        assertEquals(listOf("豫A12345", "013800000001", from, to),
            listOf("vehNo", "deviceNo", "startTime", "endTime").map { video.getStringExtra(it) })

        val map = detail.click(R.id.imgLocation)
        assertEquals(MapActivity::class.java.name, map.component!!.className)
        // Type "3" is the MapActivity mode that shows vehicles. TrackTest opens the same mode and
        // expects the vehicle markers.
        assertEquals("3", map.getStringExtra("type"))
    }

    @Test
    fun failedLoadClosesTheSpinnerAndTheRefresh() {
        Fleet.offline {
            // There is no vehicleId extra here, and the request fails inside the offline block.
            // The loading dialog must still close.
            val detail = Robolectric.buildActivity(TaskCompleteDetailActivity::class.java, Intent().putExtra("taskNo", "RW0003")).setup().get()
            Fleet.waitFor { !detail.loadingDialog.isShowing }
            val refresh = detail.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            // autoRefresh returning true means a refresh really started. The wait then needs both
            // the refresh header and the loading dialog to close after the second failure.
            assertTrue(refresh.autoRefresh())
            Fleet.waitFor { !refresh.isRefreshing && !detail.loadingDialog.isShowing }
        }
    }

    @Test
    fun rejectedAndTerminatedTasksAndVideoOfOfflineVehicle() {
        val rejected = open("RW0004")
        assertEquals("已拒收", rejected.text(R.id.tvOrderStatus))
        assertEquals("8m³", rejected.text(R.id.tvCubeCount))
        assertEquals(View.VISIBLE, rejected.findViewById<View>(R.id.layReason).visibility)
        assertEquals("坍落度不符合要求", rejected.text(R.id.tvRejectReason))
        assertEquals("查看图片(1张)", rejected.text(R.id.tvLook))

        val terminated = open("RW0005")
        assertEquals("已终止", terminated.text(R.id.tvOrderStatus))
        assertEquals(View.VISIBLE, terminated.findViewById<View>(R.id.layoutClosed).visibility)
        assertEquals("工地临时停工", terminated.text(R.id.tvReason))
        // A terminated task offers no picture entry at all, where the signed and rejected tasks
        // show counts of 2 and 1.
        assertEquals(View.GONE, terminated.findViewById<View>(R.id.tvLook).visibility)

        // The vehicle is switched offline only after the detail has loaded. The test therefore
        // expects the online check to happen when the video entry is tapped, not when the screen
        // loads.
        Fleet.server.store().vehicle(34).online = false
        terminated.findViewById<View>(R.id.layVideo).performClick()
        val tip = "设备不在线，无法获取视频信息"
        Fleet.waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == tip }
        // The test expects only the tip dialog and no playback screen.
        assertNull(shadowOf(terminated).nextStartedActivity)
    }
}
