/*
 * Job 13, the route map: before the truck leaves, the route button turns the task screen to the
 * route page with the route and its two ends; Back returns. On the way the button is gone.
 */
package com.jaltelio.driver_client_new.ui.fragment

import android.view.View

import androidx.viewpager.widget.ViewPager

import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler

import java.util.concurrent.TimeUnit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test builds its own task screen with openTask. By then setUp has put the app's 10 s polls
 * on a test clock and signed driver01 in, so the screen's first requests go out as that driver.
 */
@RunWith(RobolectricTestRunner::class)
class RouteMapTest {

    /**
     * Set by pollClock in setUp. Advancing it by 10 s fires one poll of the task screen, and
     * expectSlide drains whatever is already due with triggerActions.
     */
    private lateinit var clock: TestScheduler

    @Before
    fun setUp() {
        Fleet.fresh()
        // Must run before any screen is built, so that the intervals the screen creates use this
        // test clock and not the real computation scheduler.
        clock = pollClock()
        Fleet.signIn()
    }

    /**
     * Removes the scheduler handler, so the next test's pollClock installs a clock of its own.
     */
    @After
    fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun routeButtonShowsRouteUntilTheTruckLeaves() {
        val store = Fleet.server.store()
        val screen = openTask("RW0001")
        screen.expectSlide(clock, "开始任务")
        val pager = screen.findViewById<ViewPager>(R.id.viewPager)
        tap(screen.findViewById(R.id.imgRoute))
        assertEquals(1, pager.currentItem)
        val map = screen.findViewById<MapView>(R.id.mapView).map
        // The store keeps each route point as [longitude, latitude], so the two are swapped into
        // LatLng(latitude, longitude). The drawn polyline must match point for point, and the only
        // two markers must sit on its first and last points.
        val route = store.route("R1").path.map { LatLng(it[1], it[0]) }
        Fleet.waitFor { map.polylines.isNotEmpty() }
        assertEquals(route, map.polylines.single().points)
        assertEquals(setOf(route.first(), route.last()), map.markers.map { it.position }.toSet())
        // Back on the route page only turns the pager back to page 0; the screen stays open.
        screen.onBackPressed()
        assertEquals(0, pager.currentItem)
        assertFalse(screen.isFinishing)

        // Starts the task on the server as driver01, with "-1" as the state argument, and then
        // puts it straight into state 3. The next 10 s poll brings the screen to the arrival
        // slide.
        store.updateState(store.account("driver01"), "RW0001", null, null, "-1")
        store.moveTo(store.task("RW0001"), 3, store.now())
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        screen.expectSlide(clock, "到达目的地")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.imgRoute).visibility)
        // performClick runs the listener even on a GONE view, so this checks that the listener
        // itself leaves the pager on page 0.
        tap(screen.findViewById(R.id.imgRoute))
        assertEquals(0, pager.currentItem)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aNewViewOfTheRoutePageReleasesTheOldMap() {
        val screen = openTask("RW0001")
        // Detaching and reattaching the fragment destroys its view and builds a new one. The old
        // MapView's private destroyed flag, read by reflection, must now be set, and the new map
        // must draw the route again.
        val route = screen.supportFragmentManager.fragments.first { it is FragmentMapRoute }
        val old = route.requireView().findViewById<MapView>(R.id.mapView)
        screen.supportFragmentManager.beginTransaction().detach(route).commitNow()
        screen.supportFragmentManager.beginTransaction().attach(route).commitNow()
        assertTrue(MapView::class.java.getDeclaredField("destroyed").run { isAccessible = true; getBoolean(old) })
        val map = route.requireView().findViewById<MapView>(R.id.mapView).map
        Fleet.waitFor { map.polylines.isNotEmpty() }
    }
}
