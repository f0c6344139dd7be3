/*
 * Job 25, repair records and a new repair: the driver's records page by page, the form opened from
 * the list, a missing field refused, and a saved repair that the list shows on its return; then
 * refresh and load-more over two pages, and an empty list whose form meets a refused save.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.ui.adapter.RepairAdapter
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.stubserver.Store
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Opens RepairRecordActivity and RepairCommitActivity against the stub server and checks the
 * driver's list both as adapter data and as row text laid out on screen. form() takes the intent
 * the list started and checks it, so each form is built with the extras the list passed. The store
 * starts with four repairs, three of them driver01's (operId 12) and one that belongs to another
 * operator. addRepairs brings driver01's to 24, so paging goes 20 then 4. The offline and refused
 * blocks check that failures close spinners and which page is asked for next.
 */
@RunWith(RobolectricTestRunner::class)
class RepairTest {

    @Before
    fun setUp() {
        Fleet.fresh()
    }

    private fun RepairRecordActivity.form() = shadowOf(this).nextStartedActivity.also { assertEquals(RepairCommitActivity::class.java.name, it.component!!.className) }

    private fun RepairRecordActivity.adapter() = findViewById<RecyclerView>(R.id.recyclerView).adapter as RepairAdapter

    /** The texts of the list's rows (state, device, description) as laid out on screen. */
    private fun RepairRecordActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.tvState) != null }.map {
            listOf(R.id.tvState, R.id.tvNumber, R.id.tvDesc).joinToString(" ") { id -> it.findViewById<TextView>(id).text }
        }
    }

    private fun openRecords(): RepairRecordActivity {
        val records = Robolectric.buildActivity(RepairRecordActivity::class.java).setup().get()
        // Returns only after the first page's loading dialog has closed.
        Fleet.waitFor { !records.loadingDialog.isShowing }
        return records
    }

    private fun RepairCommitActivity.submit(desc: String, contact: String, phone: String) {
        findViewById<EditText>(R.id.etDesc).setText(desc)
        findViewById<EditText>(R.id.etContract).setText(contact)
        findViewById<EditText>(R.id.etPhone).setText(phone)
        findViewById<View>(R.id.btnSubmit).performClick()
    }

    /** 21 older repairs of driver01, 24 in all. */
    private fun addRepairs() {
        val store = Fleet.server.store()
        synchronized(store) {
            // The lock on the store is held while adding. The small at values make these the
            // oldest repairs, so 旧报修1, with at 1000, sorts last.
            for (i in 1..21) store.repairs.add(Store.Repair().apply { id = 8100 + i; operId = 12; issueDescription = "旧报修$i"; at = 1000L * i })
        }
    }

    @Test
    fun newRepairIsSavedAndShownInTheList() {
        Fleet.signIn()
        val records = openRecords()
        assertEquals(listOf("已接单 013800000001 左后轮胎气压偏低", "已解决 013800000001 倒车影像黑屏", "已关闭 013800000001 定位信号弱，轨迹断续"),
            records.rows())

        records.findViewById<View>(R.id.btnRepair).performClick()
        val form = Robolectric.buildActivity(RepairCommitActivity::class.java, records.form()).setup().get()
        // The form shows the vehicle from the driver's session.
        assertEquals("豫A12345 | 08", form.findViewById<TextView>(R.id.tvVehNO).text.toString())
        form.submit("刹车异响，需检查", "", "13800000012")
        // The counter counts characters of the description: the text here is 8, comma included.
        assertEquals("8/500", form.findViewById<TextView>(R.id.etNum).text.toString())
        assertEquals("请输入联系人", ShadowToast.getTextOfLatestToast())
        // The empty contact is refused on the phone, so the store still holds its four repairs.
        assertEquals(4, Fleet.server.store().repairs.size)

        form.submit("刹车异响，需检查", "张师傅", "13800000012")
        Fleet.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val saved = Fleet.server.store().repairs.last()
        assertEquals(listOf(12, "013800000001", "张师傅", "13800000012"), listOf(saved.operId, saved.equipmentNo, saved.contacts, saved.contactPhone))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the dialog button's click work so that the form finishes.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(form.isFinishing)
        // driver01 now has four records: the three seeded and the new one.
        Fleet.waitFor { records.adapter().data.size == 4 }
        assertEquals("未处理 013800000001 刹车异响，需检查", records.rows()[0])
    }

    @Test
    fun refreshAndLoadMoreWalkThePages() {
        Fleet.signIn()
        addRepairs()
        val records = openRecords()
        val refresh = records.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // The first page holds 20 of the 24.
        assertEquals(20, records.adapter().data.size)

        // The first load-more adds the last 4. The second finds nothing, and the last row stays
        // 旧报修1 both times.
        for (i in 1..2) {
            assertTrue(refresh.autoLoadMore())
            Fleet.waitFor { !refresh.isLoading }
            assertEquals("旧报修1", records.adapter().data.last().issueDescription)
        }
        assertEquals(24, records.adapter().data.size)
        // After the empty page, no further load-more starts.
        assertFalse(refresh.autoLoadMore())

        assertTrue(refresh.autoRefresh())
        Fleet.waitFor { !refresh.isRefreshing }
        // A refresh goes back to only the first page.
        assertEquals(20, records.adapter().data.size)
        assertTrue(refresh.autoLoadMore())
        Fleet.waitFor { !refresh.isLoading }
        assertEquals(24, records.adapter().data.size)
    }

    @Test
    fun failedPagesAndSaveCloseTheirSpinners() {
        Fleet.signIn()
        addRepairs()
        val records = openRecords()
        val refresh = records.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        Fleet.offline {
            assertTrue(refresh.autoLoadMore())
            // The failed load-more and the failed refresh must each close both the list's spinner
            // and the loading dialog.
            Fleet.waitFor { !refresh.isLoading && !records.loadingDialog.isShowing }
            assertTrue(refresh.autoRefresh())
            Fleet.waitFor { !refresh.isRefreshing && !records.loadingDialog.isShowing }
        }
        // The failed refresh emptied the list, so the next load-more starts again at page 1.
        assertTrue(refresh.autoLoadMore())
        Fleet.waitFor { !refresh.isLoading }
        assertEquals(20, records.adapter().data.size)
        assertTrue(refresh.autoRefresh())
        Fleet.waitFor { !refresh.isRefreshing && records.adapter().data.size == 20 }
        Fleet.refused {
            // The refused page must still end loading.
            assertTrue(refresh.autoLoadMore())
            Fleet.waitFor { !refresh.isLoading }
        }
        // The page that failed is the one asked for next.
        assertTrue(refresh.autoLoadMore())
        Fleet.waitFor { records.adapter().data.size == 24 }

        records.findViewById<View>(R.id.btnRepair).performClick()
        val form = Robolectric.buildActivity(RepairCommitActivity::class.java, records.form()).setup().get()
        Fleet.offline {
            ShadowToast.reset()
            form.submit("刹车异响，需检查", "张师傅", "13800000012")
            // The failed save must close the form's loading dialog; the toast is checked after the
            // block.
            Fleet.waitFor { !form.loadingDialog.isShowing }
        }
        assertEquals(DataServer.NETWORK_ERROR_MESSAGE, ShadowToast.getTextOfLatestToast())
        assertFalse(form.isFinishing)
    }

    @Test
    fun emptyListOffersTheFormAndARefusedSaveIsShown() {
        Fleet.signIn()
        val store = Fleet.server.store()
        // Removes all of driver01's repairs, which leaves only the other operator's one.
        synchronized(store) { store.repairs.removeAll { it.operId == 12 } }
        val records = openRecords()
        assertTrue(records.rows().isEmpty())
        // An empty list shows this button, which opens the form.
        val create = records.findViewById<TextView>(R.id.btn_go)
        assertEquals(View.VISIBLE, create.visibility)
        assertEquals("设备报修", create.text.toString())
        create.performClick()
        val form = Robolectric.buildActivity(RepairCommitActivity::class.java, records.form()).setup().get()

        form.submit("", "张师傅", "13800000012")
        // The description and phone checks are made on the phone, before any request.
        assertEquals("请对故障进行描述", ShadowToast.getTextOfLatestToast())
        form.submit("油量显示异常", "张师傅", "")
        assertEquals("请输入联系电话", ShadowToast.getTextOfLatestToast())
        // The password changed on another phone: the session has ended.
        store.changePassword(store.account("driver01"), "654321")
        form.submit("油量显示异常", "张师傅", "13800000012")
        // The server's refusal text is shown as the toast, and the form stays open.
        Fleet.waitFor { ShadowToast.getTextOfLatestToast() == "token无效" }
        assertFalse(form.isFinishing)
        // Nothing was saved, so only the other operator's repair remains.
        assertEquals(1, store.repairs.size)
    }
}
