/*
 * Job 18, the monitor map: the monitored vehicles as markers with the icon of their status, moved
 * by the ten-second refresh, a tap that opens the vehicle's card; alarm ripples only around online
 * alarming vehicles; the locate-me and zoom buttons. MonitorScreen is shared with the card's test.
 */
package com.jaltelio.driver_client_new.ui.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.widget.TextView

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.dialog.VehInfoView
import com.jaltelio.driver_client_new.model.response.VehData
import com.jaltelio.driver_client_new.ui.activity.MainActivity

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler

import java.util.concurrent.TimeUnit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The monitor tab of driver01 with the four vehicles of the enterprise on its map; the ten-second
 * timers run on ticks (a test's @After resets RxJavaPlugins).
 */
class MonitorScreen {
    val ticks = TestScheduler()
    val main: MainActivity
    val fragment: MonitorFragment
    val map: AMap

    init {
        // The double-tap guard keeps its last tap time while the clock restarts at every test.
        Fleet.forgetLastTap()
        Fleet.signIn()
        RxJavaPlugins.setComputationSchedulerHandler { ticks }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.showTab(0)
        // The screens started so far (the main screen, by the login) are not the map's.
        while (shadowOf(main).nextStartedActivity != null) continue
        fragment = main.supportFragmentManager.fragments.first { it is MonitorFragment } as MonitorFragment
        map = fragment.requireView().findViewById<MapView>(R.id.mapView).map
        Fleet.waitFor { map.markers.size == 4 }
    }

    fun marker(deviceNo: String): Marker = map.markers.first { (it.`object` as VehData).deviceNo == deviceNo }

    fun card(): VehInfoView? = fragment.childFragmentManager.findFragmentByTag("veh") as VehInfoView?

    /** Taps the vehicle's marker and waits for its card. */
    fun openCard(deviceNo: String): VehInfoView {
        val old = card()
        tap { map.performMarkerClick(marker(deviceNo)) }
        Fleet.waitFor { card().let { it != null && it !== old && it.view != null } }
        return card()!!
    }

    companion object {
        /** Taps after the app's half-second double-tap guard has passed. */
        fun tap(action: () -> Unit) {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
            action()
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun tap(view: View) = tap { view.performClick() }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MonitorTest {

    @Before
    fun setUp() {
        Fleet.fresh()
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
    }

    /** Whether the marker's icon has the centre colour of that picture. */
    private fun Marker.shows(res: Int): Boolean {
        val picture = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().resources, res)
        val icon = icon!!.bitmap!!
        return icon.getPixel(icon.width / 2, icon.height - picture.height / 2) == picture.getPixel(picture.width / 2, picture.height / 2)
    }

    @Test
    fun vehiclesShownByStatusRefreshedAndTapOpensCard() {
        val screen = MonitorScreen()
        assertTrue(screen.marker("013800000002").shows(R.mipmap.veh_stop_acc_off))
        assertTrue(screen.marker("013800000004").shows(R.mipmap.veh_offline))

        val driving = screen.marker("013800000001").position
        // The driver's own view of the map stays while the refresh moves the markers.
        val panned = LatLng(34.8, 113.7)
        screen.map.animateCamera(CameraUpdateFactory.newLatLng(panned))
        Fleet.server.advanceClock(120000)
        screen.ticks.advanceTimeBy(10, TimeUnit.SECONDS)
        Fleet.waitFor { screen.marker("013800000001").position != driving }
        assertEquals(panned, screen.map.cameraPosition.target)

        val card = screen.openCard("013800000002")
        assertEquals("豫A23456 | 12", card.requireView().findViewById<TextView>(R.id.tvVehNo).text.toString())
        assertTrue(screen.marker("013800000002").shows(R.mipmap.veh_stop_acc_off_big))
        card.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.marker("013800000002").shows(R.mipmap.veh_stop_acc_off))
    }

    @Test
    fun cardOpensForTheTappedVehicleThoughTheOpenOneClosesFirst() {
        val screen = MonitorScreen()
        val first = screen.openCard("013800000002")
        // Another vehicle is tapped, and the open card closed, before the new details arrive.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        Fleet.stalled {
            screen.map.performMarkerClick(screen.marker("013800000001"))
            first.dismiss()
            shadowOf(Looper.getMainLooper()).idle()
        }
        Fleet.waitFor { screen.card().let { it != null && it !== first && it.view != null } }
        assertTrue(screen.card()!!.requireView().findViewById<TextView>(R.id.tvVehNo).text.startsWith("豫A12345"))
    }

    @Test
    fun ripplesOnlyAroundOnlineAlarmingVehiclesUntilTheAlarmEnds() {
        Fleet.server.store().vehicle(35).alarmStatus = 1
        Fleet.server.store().vehicle(37).alarmStatus = 1
        val screen = MonitorScreen()
        val alarming = screen.marker("013800000002").position
        assertEquals(5, screen.map.circles.count { it.center == alarming })
        assertTrue(screen.map.circles.none { it.center == screen.marker("013800000004").position })

        Fleet.server.store().vehicle(35).alarmStatus = 0
        screen.ticks.advanceTimeBy(10, TimeUnit.SECONDS)
        Fleet.waitFor { screen.map.circles.none { it.center == alarming } }
    }

    @Test
    fun zoomButtonsAndLocateMeAfterTheDriverAllowsLocation() {
        val screen = MonitorScreen()
        val view = screen.fragment.requireView()
        val zoom = screen.map.cameraPosition.zoom
        view.findViewById<View>(R.id.btnPlus).performClick()
        assertEquals(zoom + 1, screen.map.cameraPosition.zoom)
        view.findViewById<View>(R.id.btnMinus).performClick()
        view.findViewById<View>(R.id.btnMinus).performClick()
        assertEquals(zoom - 1, screen.map.cameraPosition.zoom)

        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        view.findViewById<View>(R.id.btnLocation).performClick()
        screen.fragment.onRequestPermissionsResult(1001, location, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("定位权限获取失败,定位功能不可用！", ShadowToast.getTextOfLatestToast())
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen.main).nextStartedActivity.action)

        shadowOf(screen.main.application).grantPermissions(*location)
        view.findViewById<View>(R.id.btnLocation).performClick()
        Fleet.waitFor { screen.map.myLocation != null }
        assertEquals(LatLng(34.7566100641, 113.64964385), screen.map.cameraPosition.target)
    }
}
