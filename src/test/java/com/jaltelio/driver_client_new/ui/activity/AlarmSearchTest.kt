/*
 * Job 23, the alarm search: a plate searched among vehicle alarms page by page and among ADAS
 * alarms, with the types chosen on the list; clearing the box; an empty text asks for a plate.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.AdasDataX
import com.jaltelio.driver_client_new.model.response.RecordBean
import com.jaltelio.driver_client_new.ui.activity.AlarmScreens.addVehicleAlarms
import com.jaltelio.driver_client_new.ui.activity.AlarmScreens.rows
import com.jaltelio.driver_client_new.ui.activity.AlarmScreens.tap
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The seeded store gives plate A12345 five vehicle alarms. The six added in some tests make
 * eleven: pages of ten, then one.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmSearchTest {

    @Before
    fun setUp() {
        Fleet.fresh()
        Fleet.signIn()
    }

    /**
     * Opens the search screen with the same four extras the list's search entry sends. The codes
     * default to empty strings, which is what the list passes when no type is chosen.
     */
    private fun search(kind: Int, vehType: String = "", systemCode: String = "", typeCode: String = ""): AlarmSearchActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AlarmSearchActivity::class.java)
            .putExtra("ShowAlarmType", kind).putExtra("VehType", vehType)
            .putExtra("AlarmSystemCode", systemCode).putExtra("AlarmTypeCode", typeCode)
        return Robolectric.buildActivity(AlarmSearchActivity::class.java, intent).setup().get()
    }

    private fun AlarmSearchActivity.enter(text: String) {
        findViewById<EditText>(R.id.et_search).setText(text)
        // Fires the keyboard's search action, the path a driver takes without touching the search
        // icon.
        findViewById<EditText>(R.id.et_search).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun searchPlateAmongVehicleAndAdasAlarms() {
        addVehicleAlarms(6)
        val vehicle = search(1)
        // Surrounding spaces still match, and every row found carries the full plate, including
        // the leading character the search text lacks.
        vehicle.enter(" A12345 ")
        // Eleven matches page as ten, then one, then an empty page, after which load-more is
        // refused.
        Fleet.waitFor { rows(vehicle).size == 10 }
        val more = vehicle.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        assertTrue(more.autoLoadMore())
        Fleet.waitFor { rows(vehicle).size == 11 }
        assertTrue(rows(vehicle).all { (it as RecordBean).plateNo == "豫A12345" })
        assertTrue(more.autoLoadMore())
        Fleet.waitFor { !more.isLoading }
        assertFalse(more.autoLoadMore())
        // A new search after the end pages up to all its matches again.
        vehicle.enter("A12345")
        // The count falls from 11 back to 10, so the new search replaces the earlier rows rather
        // than adding to them.
        Fleet.waitFor { rows(vehicle).size == 10 }
        assertTrue(more.autoLoadMore())
        Fleet.waitFor { rows(vehicle).size == 11 }

        val adas = search(2)
        adas.enter("A23456")
        Fleet.waitFor { rows(adas).isNotEmpty() }
        assertEquals(listOf("AD013800000002-0003"), rows(adas).map { (it as AdasDataX).alarmNumStr })
        // A text that is not a plate finds all five ADAS alarms, the same count as the unfiltered
        // ADAS list.
        adas.enter("郑州中建")
        Fleet.waitFor { rows(adas).size == 5 }
    }

    @Test
    fun failedPagesCloseTheirSpinnersAndKeepThePage() {
        addVehicleAlarms(6)
        val vehicle = search(1)
        vehicle.enter("A12345")
        // Eleven matches make a second page, the one the failures below aim at.
        Fleet.waitFor { rows(vehicle).size == 10 }
        val more = vehicle.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        Fleet.offline {
            assertTrue(more.autoRefresh())
            Fleet.waitFor { !more.isRefreshing && !vehicle.loadingDialog.isShowing }
            assertTrue(more.autoLoadMore())
            Fleet.waitFor { !more.isLoading }
        }
        Fleet.refused {
            assertTrue(more.autoLoadMore())
            Fleet.waitFor { !more.isLoading }
        }
        // The page that failed is the one asked for next.
        assertTrue(more.autoLoadMore())
        // After the offline and refused failures, page two still brings its single row: 10 + 1 =
        // 11.
        Fleet.waitFor { rows(vehicle).size == 11 }
        // A failed refresh keeps its rows, so the next load-more asks for the page after them.
        Fleet.offline {
            assertTrue(more.autoRefresh())
            Fleet.waitFor { !more.isRefreshing }
        }
        assertTrue(more.autoLoadMore())
        Fleet.waitFor { !more.isLoading }
        // Page three is empty, so the count stays at 11.
        assertEquals(11, rows(vehicle).size)
    }

    @Test
    fun typesChosenOnTheListNarrowTheSearch() {
        val vehicle = search(1, vehType = "1")
        vehicle.enter("A12345")
        Fleet.waitFor { rows(vehicle).isNotEmpty() }
        // Vehicle type "1" narrows the plate's alarms to two, both of type "1".
        assertEquals(listOf("1", "1"), rows(vehicle).map { (it as RecordBean).type })

        val adas = search(2, systemCode = "2")
        adas.enter("A12345")
        Fleet.waitFor { rows(adas).isNotEmpty() }
        // System code "2" alone keeps two of the plate's ADAS alarms; the list test adds type code
        // "1" and gets only the first of these.
        assertEquals(listOf("AD013800000001-0002", "AD013800000001-0005"), rows(adas).map { (it as AdasDataX).alarmNumStr })
    }

    @Test
    fun emptyTextAsksForPlateAndCleanEmptiesTheBox() {
        val vehicle = search(1)
        // Whitespace-only text counts as empty: a toast shows and the list stays empty.
        vehicle.enter("   ")
        assertEquals("请输入车牌号查询", ShadowToast.getTextOfLatestToast())
        assertTrue(rows(vehicle).isEmpty())
        vehicle.findViewById<EditText>(R.id.et_search).setText("A12345")
        tap(vehicle.findViewById(R.id.img_clean))
        assertEquals("", vehicle.findViewById<EditText>(R.id.et_search).text.toString())
        // The search icon on the emptied box gives the same toast as the keyboard action did.
        tap(vehicle.findViewById(R.id.img_search))
        assertEquals("请输入车牌号查询", ShadowToast.getTextOfLatestToast())
        assertTrue(rows(vehicle).isEmpty())
    }
}
