/*
 * Job 22, the alarm lists: opened from the Me tab, the vehicle alarms page by page with refresh
 * and load-more, the ADAS tab, and the two type pickers filtering the list and going with the
 * search entry.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.AdasDataX
import com.jaltelio.driver_client_new.model.response.RecordBean
import com.jaltelio.stubserver.Store
import com.jaltelio.driver_client_new.ui.activity.AlarmScreens.addVehicleAlarms
import com.jaltelio.driver_client_new.ui.activity.AlarmScreens.rows
import com.jaltelio.driver_client_new.ui.activity.AlarmScreens.settle
import com.jaltelio.driver_client_new.ui.activity.AlarmScreens.tap
import com.lxj.xpopup.core.BasePopupView
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The tests below rest on the seeded store holding seven vehicle alarms and five ADAS alarms for
 * the signed-in driver, as the unfiltered counts in the second test show.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmListTest {

    @Before
    fun setUp() {
        // The reset comes before the sign-in; the alarm screens below are opened with no login
        // step of their own.
        Fleet.fresh()
        Fleet.signIn()
    }

    @Test
    fun alarmListsFromMeTab() {
        // Six added alarms make thirteen in all. At ten rows a page, that gives a full first page,
        // a second page of three, then nothing.
        addVehicleAlarms(6)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // showTab(2) brings up the Me tab, whose alarm record row the next tap hits.
        main.showTab(2)
        tap(main.findViewById(R.id.lay_alarm_record))
        // The alarm screen is built from the intent MainActivity started, so it gets exactly the
        // extras the Me tab sends.
        val alarms = Robolectric.buildActivity(AlarmActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val refresh = alarms.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        // The added alarms are dated 11 to 16 days back, so the first row of page one still
        // belongs to the seeded plate checked next.
        Fleet.waitFor { rows(alarms).size == 10 }
        assertEquals("豫A12345", (rows(alarms)[0] as RecordBean).plateNo)
        // Load-more asks for page two, which adds the three remaining rows: 10 + 3 = 13.
        assertTrue(refresh.autoLoadMore())
        Fleet.waitFor { rows(alarms).size == 13 }
        // Page three comes back empty, so the count stays at 13 and the layout then refuses any
        // further load-more, which makes autoLoadMore return false.
        assertTrue(refresh.autoLoadMore())
        Fleet.waitFor { !refresh.isLoading }
        assertEquals(13, rows(alarms).size)
        assertFalse(refresh.autoLoadMore())

        // The ADAS tab replaces the adapter's rows with AdasDataX items. Waiting on the first
        // row's type, not a count, shows the switch has landed.
        tap(alarms.findViewById(R.id.layAdas))
        Fleet.waitFor { rows(alarms).firstOrNull() is AdasDataX }
        // The five ADAS rows come in this exact order, so their order is part of what is checked.
        assertEquals(listOf("AD013800000001-0001", "AD013800000001-0002", "AD013800000002-0003", "AD013800000003-0004",
            "AD013800000001-0005"), rows(alarms).map { (it as AdasDataX).alarmNumStr })
        // Back on the vehicle tab after its end, its pages load again; a refresh starts over.
        tap(alarms.findViewById(R.id.layVeh))
        Fleet.waitFor { rows(alarms).size == 10 && rows(alarms)[0] is RecordBean }
        assertTrue(refresh.autoLoadMore())
        Fleet.waitFor { rows(alarms).size == 13 }
        // A refresh reloads page one only, which drops the second page's three rows: 13 goes back
        // to 10.
        assertTrue(refresh.autoRefresh())
        Fleet.waitFor { !refresh.isRefreshing }
        assertEquals(10, rows(alarms).size)
    }

    @Test
    fun typePickersFilterTheListAndGoWithTheSearch() {
        // With no added alarms, the seven seeded rows all fit on one page.
        val alarms = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
        Fleet.waitFor { rows(alarms).size == 7 }
        tap(alarms.findViewById(R.id.flPick))
        // Choosing a vehicle alarm type and confirming reloads the list with only that type: three
        // of the seven seeded rows have type "1".
        popup(alarms).choose("超速报警")
        tap(popup(alarms).findViewById(R.id.tvSure))
        Fleet.waitFor { rows(alarms).size == 3 }
        assertTrue(rows(alarms).all { (it as RecordBean).type == "1" })
        // On the vehicle tab the search gets kind 1, the chosen vehicle type and empty ADAS codes.
        assertEquals(listOf(1, "1", "", ""), searchExtras(alarms))

        tap(alarms.findViewById(R.id.layAdas))
        Fleet.waitFor { rows(alarms).size == 5 }
        tap(alarms.findViewById(R.id.flPick))
        popup(alarms).choose("疲劳驾驶报警")
        tap(popup(alarms).findViewById(R.id.tvSure))
        // The ADAS choice leaves one of the five ADAS rows.
        Fleet.waitFor { rows(alarms).size == 1 }
        assertEquals("AD013800000001-0002", (rows(alarms)[0] as AdasDataX).alarmNumStr)
        // The vehicle type "1" picked on the other tab is still passed here, next to the ADAS
        // system code "2" and type code "1" from this pick.
        assertEquals(listOf(2, "1", "2", "1"), searchExtras(alarms))

        // Reset clears the choice: the whole list again, and no ADAS codes for the search.
        tap(alarms.findViewById(R.id.flPick))
        tap(popup(alarms).findViewById(R.id.tvReset))
        tap(popup(alarms).findViewById(R.id.tvSure))
        Fleet.waitFor { rows(alarms).size == 5 }
        // Only the ADAS codes go empty. The vehicle type chosen on the vehicle tab still rides
        // along with the search.
        assertEquals(listOf(2, "1", "", ""), searchExtras(alarms))
    }

    @Test
    fun failedPagesCloseTheirSpinnersAndKeepThePage() {
        // Thirteen vehicle rows again, so there is a second page for the failures to miss.
        addVehicleAlarms(6)
        val alarms = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
        val refresh = alarms.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        Fleet.waitFor { rows(alarms).size == 10 }
        // Offline, a refresh and then a load-more both fail. Each wait ends only once its spinner
        // has stopped and, after the refresh, once the loading dialog has closed.
        Fleet.offline {
            assertTrue(refresh.autoRefresh())
            Fleet.waitFor { !refresh.isRefreshing && !alarms.loadingDialog.isShowing }
            assertTrue(refresh.autoLoadMore())
            Fleet.waitFor { !refresh.isLoading }
        }
        // The same load-more check under Fleet.refused covers a failure of a second kind.
        Fleet.refused {
            assertTrue(refresh.autoLoadMore())
            Fleet.waitFor { !refresh.isLoading }
        }
        // The page that failed is the one asked for next.
        assertTrue(refresh.autoLoadMore())
        // Three failed load-mores in a row still leave the next one asking for page two: 10 + 3 =
        // 13.
        Fleet.waitFor { rows(alarms).size == 13 }
        // A failed refresh keeps its rows, so the next load-more asks for the page after them.
        Fleet.offline {
            assertTrue(refresh.autoRefresh())
            Fleet.waitFor { !refresh.isRefreshing }
        }
        Fleet.refused {
            assertTrue(refresh.autoRefresh())
            Fleet.waitFor { !refresh.isRefreshing }
        }
        // After the failed refreshes this load-more asks for page three, which is empty, so the
        // count stays at 13.
        assertTrue(refresh.autoLoadMore())
        Fleet.waitFor { !refresh.isLoading }
        assertEquals(13, rows(alarms).size)

        // The ADAS tab gets the same failures; there only the spinners closing is asserted.
        tap(alarms.findViewById(R.id.layAdas))
        Fleet.waitFor { rows(alarms).firstOrNull() is AdasDataX }
        Fleet.offline {
            assertTrue(refresh.autoRefresh())
            Fleet.waitFor { !refresh.isRefreshing }
        }
        Fleet.refused {
            assertTrue(refresh.autoLoadMore())
            Fleet.waitFor { !refresh.isLoading }
        }
    }

    /**
     * Taps the search entry and reads the started intent's four extras, in the order kind, vehicle
     * type, system code, type code. A missing int reads as 0 and a missing string as null. Each
     * call takes the newest started intent, so it sees only this tap's start.
     */
    private fun searchExtras(alarms: AlarmActivity): List<Any?> {
        tap(alarms.findViewById(R.id.flSearch))
        val intent: Intent = shadowOf(alarms).nextStartedActivity
        // Fails the test if the tap started anything other than the search screen.
        assertEquals(AlarmSearchActivity::class.java.name, intent.component!!.className)
        return listOf(intent.getIntExtra("ShowAlarmType", 0), intent.getStringExtra("VehType"),
            intent.getStringExtra("AlarmSystemCode"), intent.getStringExtra("AlarmTypeCode"))
    }

    private fun popup(activity: AlarmActivity): BasePopupView {
        val decor = activity.window.decorView as ViewGroup
        // Only popups attached directly under the window's decor view count. single() fails if
        // none or several are showing.
        return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<BasePopupView>().single()
    }

    private fun BasePopupView.choose(name: String) {
        // The looper is idled first so that the chips exist as laid-out RecyclerView children. The
        // chip text must then match the name exactly, and on exactly one chip.
        settle()
        val chips = findViewById<RecyclerView>(R.id.recyclerView)
        tap((0 until chips.childCount).map { chips.getChildAt(it) as TextView }.single { it.text == name })
    }
}

/** What the alarm tests share. */
internal object AlarmScreens {

    /** The rows a screen's alarm list holds. */
    fun rows(activity: Activity): List<Any> =
        (activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as BaseQuickAdapter<*, *>).data.map { it!! }

    /** More alarms of the driver's vehicle, older than the seeded ones. */
    fun addVehicleAlarms(count: Int) {
        // The rows go straight into the stub server's store, so screens opened afterwards page
        // them in together with the seeded ones.
        val store = Fleet.server.store()
        for (i in 1..count) {
            store.vehicleAlarms.add(Store.VehicleAlarm().apply {
                vehicleId = 34
                type = "3"
                address = "郑州市二七区大学路$i"
                // Each alarm is dated 10 + i days before the store's clock: i = 1 is 11 days back
                // and i = 6 is 16 days back.
                at = store.now() - Duration.ofDays(10L + i).toMillis()
            })
        }
    }

    /** Lets the main looper lay out what changed. */
    fun settle() {
        // idleFor moves the main looper's clock on by 50 ms and runs what falls due then,
        // including short delayed posts that idle() alone would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** A tap as a driver makes it, well apart from the one before (the app drops double taps). */
    fun tap(view: View) {
        // Without this, taps made in quick succession within one test would fall inside the
        // guard's window and be dropped.
        Fleet.forgetLastTap()
        // performClick returns false when the view has no click listener, so this assert catches
        // taps on views that do nothing.
        assertTrue(view.performClick())
        // Runs the work the click posted before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
