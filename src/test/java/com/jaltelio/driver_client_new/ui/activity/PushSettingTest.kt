/*
 * Job 7, push settings: the six switches keep what the driver set when the screen is opened again
 * and after logging out.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.widget.Button
import android.widget.Switch

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.ui.fragment.answer

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Reads the six push switches as a list of checked states, taken in the order of ids. states()
 * builds a new PushSettingActivity each time, so it reads what was kept, not the switches of the
 * screen that was changed.
 */
@RunWith(RobolectricTestRunner::class)
class PushSettingTest {

    @Before
    fun setUp() {
        Fleet.fresh()
    }

    private val ids = listOf(R.id.sprinkling, R.id.illegalUnloading, R.id.deviate, R.id.overSpeed, R.id.message, R.id.adas)

    private fun states() = Robolectric.buildActivity(PushSettingActivity::class.java).setup().get()
        .let { screen -> ids.map { screen.findViewById<Switch>(it).isChecked } }

    @Test
    fun switchesKeepTheirValues() {
        Fleet.signIn()
        val screen = Robolectric.buildActivity(PushSettingActivity::class.java).setup().get()
        // Before any change, all six switches are on.
        assertEquals(List(6) { true }, ids.map { screen.findViewById<Switch>(it).isChecked })
        for (id in listOf(R.id.sprinkling, R.id.deviate, R.id.adas)) screen.findViewById<Switch>(id).performClick()
        // Positions 0, 2 and 5 of ids, the three switches clicked above, are off.
        val set = listOf(false, true, false, true, true, false)
        assertEquals(set, states())

        val info = Robolectric.buildActivity(DriverInfoActivity::class.java).setup().get()
        info.findViewById<Button>(R.id.btnExit).performClick()
        // Logs out through the driver info screen's exit button, answering the dialog it raises;
        // the switches must still hold the set values afterwards.
        answer()
        assertEquals(set, states())
    }
}
