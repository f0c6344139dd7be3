/*
 * Job 10, stopping the vehicle: the remark counter, an empty remark refused, the stop sent with its
 * remark and the Me tab showing the new status.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.widget.EditText
import android.widget.TextView

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.ui.fragment.answer
import com.jaltelio.driver_client_new.ui.fragment.dialogText
import com.jaltelio.driver_client_new.ui.fragment.openMeTab
import com.jaltelio.driver_client_new.ui.fragment.tap
import com.jaltelio.driver_client_new.ui.fragment.text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Starts from the Me tab, submits StopVehActivity empty and then with a remark, and checks the
 * server's vehicle and the Me tab's status text. The empty submit is refused on the phone with a
 * toast. The filled one waits for the success dialog, answers it, and then expects the screen to
 * finish.
 */
@RunWith(RobolectricTestRunner::class)
class StopVehTest {

    @Before
    fun setUp() {
        Fleet.fresh()
    }

    @Test
    fun stopWithRemarkShowsNewStatus() {
        val main = openMeTab()
        val stop = Robolectric.buildActivity(StopVehActivity::class.java).setup().get()
        tap(stop.findViewById(R.id.tvSubmit))
        assertEquals("请输入停运原因", ShadowToast.getTextOfLatestToast())
        stop.findViewById<EditText>(R.id.etContent).setText("轮胎漏气，等待救援")
        // The counter counts characters: this remark is 9, comma included.
        assertEquals("9/500", stop.findViewById<TextView>(R.id.tvNum).text)

        tap(stop.findViewById(R.id.tvSubmit))
        Fleet.waitFor { dialogText() != null }
        assertEquals("切换成功!", dialogText())
        answer()
        assertTrue(stop.isFinishing)
        val vehicle = Fleet.server.store().vehicle(34)
        // Vehicle 34 is the one this check expects the stop to reach; its state must now be 0,
        // with the remark stored.
        assertEquals(0, vehicle.vehicleState)
        assertEquals("轮胎漏气，等待救援", vehicle.stopRemark)
        // The Me tab's status is waited for, because it changes only after the data is read again.
        Fleet.waitFor { main.text(R.id.tvStatus) == "停运中" }
    }
}
