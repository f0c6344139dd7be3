/*
 * Job 8, the bound vehicle: the account's vehicle as the server has it, for two drivers, and the
 * server's answer for a driver without one.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.widget.TextView

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VehInfoTest {

    /**
     * Only the fleet is reset here, because each shown call signs in with its own account.
     */
    @Before
    fun setUp() {
        Fleet.fresh()
    }

    /**
     * This order of views matches the order of the expected value lists below.
     */
    private val ids = listOf(R.id.vehNo, R.id.vehSelf, R.id.tvVehType, R.id.vehColor, R.id.tvStandard, R.id.tvEnterTime,
        R.id.tvEndTime, R.id.tvOnline)

    private fun shown(account: String, password: String): List<String> {
        Fleet.signIn(account, password)
        val screen = Robolectric.buildActivity(VehInfoActivity::class.java).setup().get()
        // A driver without a vehicle gets only a toast and no vehicle number, so the wait accepts
        // either outcome.
        Fleet.waitFor { screen.findViewById<TextView>(R.id.vehNo).text.isNotEmpty() || ShadowToast.getTextOfLatestToast() != null }
        return ids.map { screen.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun showsTheAccountsVehicle() {
        assertEquals(listOf("豫A12345 | 08", "08", "混凝土搅拌运输车", "黄色", "国六", "2023-03-15", "2026-03-14", "在线"),
            shown("driver01", "123456"))
        assertEquals(listOf("豫A34567 | 15", "15", "混凝土搅拌运输车-电", "渐变绿色", "纯电动", "2024-01-10", "2027-01-09", "在线"),
            shown("driver02", "654321"))
        // The returned texts are ignored; only the toast matters for this account.
        shown("driver03", "111111")
        assertEquals("当前未接班车辆", ShadowToast.getTextOfLatestToast())
    }
}
