/*
 * Job 17, track playback: the device's track of a finished task's window on the map with play,
 * speed, pause and seek moving the marker and its info window; the mileage records on the text
 * tab; an empty or reversed window; and MapActivity showing the vehicles (type "3") and a track
 * (type "1").
 */
package com.jaltelio.driver_client_new.ui.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.dialog.VehInfoView
import com.jaltelio.driver_client_new.model.response.VehData
import com.jaltelio.driver_client_new.ui.adapter.MileAdapter
import com.jaltelio.stubserver.Store

import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrackTest {

    @Before
    fun setUp() {
        Fleet.fresh()
        Fleet.signIn()
    }

    /** The window the detail screen passes for a finished task: transport start to last node. */
    private fun window(taskNo: String): Intent {
        val task = Fleet.server.store().task(taskNo)
        // Type "1" selects track mode in MapActivity, which the last test of this class relies on.
        // The window bounds are built the same way the detail screen builds them.
        return Intent().putExtra("type", "1").putExtra("deviceNo", "013800000001")
            .putExtra("startTime", Store.fmt(task.records.first { it.currentState == 3 }.start))
            .putExtra("endTime", Store.fmt(task.records.last().end))
    }

    private fun Activity.map() = findViewById<MapView>(R.id.textureMapView)

    /**
     * The moving marker is the one whose snippet is "trick". first throws if the map has no such
     * marker.
     */
    private fun Activity.mover(): Marker = map().map.markers.first { it.snippet == "trick" }

    /**
     * The info window is taken as the MapView's last child. The lookup therefore depends on the
     * info window being the view added last.
     */
    private fun Activity.info(id: Int) = map().let { it.getChildAt(it.childCount - 1) }.findViewById<TextView>(id).text.toString()

    /**
     * Robolectric's drawable shadow records the resource id the drawable was created from, which
     * lets the icon be compared with R.mipmap ids.
     */
    private fun Activity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Locale.US keeps a decimal point in the coordinates whatever the default locale is. %.6f pads
     * them, so a latitude of 34.7 prints as 34.700000.
     */
    private fun address(p: LatLng) = String.format(Locale.US, "当前位置:北纬%.6f° 东经%.6f°", p.latitude, p.longitude)

    /** Lets the app's playback Timer (a thread of its own) run for a while. */
    private fun pass(ms: Long) {
        val until = System.currentTimeMillis() + ms
        Fleet.waitFor { System.currentTimeMillis() >= until }
    }

    /** The seek bar, the moving marker and its info window agree on the point. */
    private fun Activity.atCurrentPoint(): Boolean {
        val progress = findViewById<SeekBar>(R.id.seekBar).progress
        // Progress indexes the polyline's points directly, since the seek bar's max is the point
        // count minus one.
        val point = map().map.polylines[0].points[progress]
        return mover().position == point && mover().isInfoWindowShown && info(R.id.tv_4) == address(point)
    }

    @Test
    fun trackPlaysPausesSeeksAndListsMileage() {
        val intent = window("RW0003")
        val controller = Robolectric.buildActivity(TrackActivity::class.java, intent).setup()
        val track = controller.get()
        Fleet.waitFor { track.findViewById<View>(R.id.controlView).visibility == View.VISIBLE }
        val points = track.map().map.polylines[0].points
        val seek = track.findViewById<SeekBar>(R.id.seekBar)
        assertTrue(points.size > 100)
        assertEquals(points.size - 1, seek.max)
        // Three markers are drawn, one of which is the moving marker checked next at the first
        // point.
        assertEquals(3, track.map().map.markers.size)
        assertEquals(points[0], track.mover().position)

        // Each tap advances the playback speed. Two taps from the start land on the three_icon
        // image.
        track.findViewById<View>(R.id.fl_speed).performClick()
        track.findViewById<View>(R.id.fl_speed).performClick()
        assertEquals(R.mipmap.three_icon, track.icon(R.id.img_speed))
        track.findViewById<View>(R.id.img_status).performClick()
        // While playback runs the status button shows the play icon; when it is stopped or paused
        // it shows stop.
        assertEquals(R.mipmap.play, track.icon(R.id.img_status))
        Fleet.waitFor { seek.progress >= 3 && track.atCurrentPoint() }
        assertEquals("豫A12345      正转", track.info(R.id.tv_1))

        track.findViewById<View>(R.id.img_status).performClick()
        assertEquals(R.mipmap.stop, track.icon(R.id.img_status))
        // The first 700 ms let any tick already in flight land. Only the second interval must
        // leave the progress unchanged.
        pass(700)
        val paused = seek.progress
        pass(700)
        assertEquals(paused, seek.progress)

        seek.progress = 40
        Fleet.waitFor { track.atCurrentPoint() }
        assertTrue(track.info(R.id.tv_3).startsWith("时间:"))
        // Starting one step before the end, playback reaches the last point, then rewinds to 0 and
        // stops by itself.
        seek.progress = seek.max - 1
        track.findViewById<View>(R.id.img_status).performClick()
        Fleet.waitFor { seek.progress == 0 && track.icon(R.id.img_status) == R.mipmap.stop }

        track.findViewById<View>(R.id.tvTextRecord).performClick()
        assertEquals(View.VISIBLE, track.findViewById<View>(R.id.layText).visibility)
        val list = track.findViewById<RecyclerView>(R.id.recyclerView)
        Fleet.waitFor { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(View.VISIBLE, track.findViewById<View>(R.id.layContent).visibility)
        assertTrue(track.findViewById<TextView>(R.id.tvMiles).text.endsWith("km"))
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The first mileage row starts exactly at the window's start time.
        assertEquals(intent.getStringExtra("startTime"), row.findViewById<TextView>(R.id.tvStart).text.toString())
        Fleet.waitFor { row.findViewById<TextView>(R.id.tvStartAddress).text.startsWith("北纬") }
        // A row bound to another record shows no address of the one before while its own is looked up.
        val holder = list.findViewHolderForAdapterPosition(0) as BaseViewHolder
        (list.adapter as MileAdapter).onBindViewHolder(holder, 1)
        // Rebinding position 0's holder with record 1 must clear the old address to an empty text
        // at once. The row's own address is filled in afterwards.
        assertEquals("", holder.getView<TextView>(R.id.tvStartAddress).text.toString())
        Fleet.waitFor { holder.getView<TextView>(R.id.tvStartAddress).text.startsWith("北纬") }
        controller.destroy()
    }

    @Test
    fun emptyWindowShowsTipAndEmptyStateAndReversedWindowShowsDashes() {
        // These intents carry no type extra, and the windows lie in 2019, outside the seeded data.
        fun open(from: String, to: String) = Robolectric.buildActivity(TrackActivity::class.java, Intent()
            .putExtra("deviceNo", "013800000001").putExtra("startTime", from).putExtra("endTime", to)).setup().get()
        val empty = open("2019-01-01 08:00:00", "2019-01-01 09:00:00")
        Fleet.waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "暂无历史轨迹!" }
        assertEquals(View.GONE, empty.findViewById<View>(R.id.controlView).visibility)
        empty.findViewById<View>(R.id.tvTextRecord).performClick()
        Fleet.waitFor { empty.findViewById<TextView>(R.id.tvMiles).text == "0.0km" }
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.layEmpty).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.layContent).visibility)

        val reversed = open("2019-01-01 09:00:00", "2019-01-01 08:00:00")
        // An end time before the start time shows a dash for the mileage instead of 0.0km,
        // together with the empty state.
        Fleet.waitFor { reversed.findViewById<TextView>(R.id.tvMiles).text == "-" }
        assertEquals(View.VISIBLE, reversed.findViewById<View>(R.id.layEmpty).visibility)
    }

    @Test
    fun mapActivityShowsVehiclesAndTrack() {
        val location = Intent().putExtra("type", "3").putExtra("vehicle_id", "豫A12345")
        val vehicles = Robolectric.buildActivity(MapActivity::class.java, location).setup()
        val map = vehicles.get().map().map
        // Four markers are expected in vehicle mode. The signed-in vehicle's marker is then found
        // through its VehData object by device number.
        Fleet.waitFor { map.markers.size == 4 }
        assertEquals("车", vehicles.get().findViewById<TextView>(R.id.tvTitle).text.toString())
        val own = map.markers.first { (it.`object` as VehData).deviceNo == "013800000001" }
        // The camera must be centred on the account's own vehicle.
        assertEquals(own.position, map.cameraPosition.target)
        Fleet.forgetLastTap()
        map.performMarkerClick(own)
        // Tapping the marker opens a sheet fragment tagged "veh" whose vehicle number starts with
        // the plate.
        Fleet.waitFor { vehicles.get().supportFragmentManager.findFragmentByTag("veh")?.view != null }
        val sheet = vehicles.get().supportFragmentManager.findFragmentByTag("veh") as VehInfoView
        assertTrue(sheet.requireView().findViewById<TextView>(R.id.tvVehNo).text.startsWith("豫A12345"))
        vehicles.destroy()

        // Left before the first list arrives, the screen draws nothing on its map.
        lateinit var left: ActivityController<MapActivity>
        Fleet.stalled {
            left = Robolectric.buildActivity(MapActivity::class.java, location).setup()
            left.pause().stop().destroy()
        }
        // The stall lets the screen be torn down before its vehicle list answers. The idle time
        // gives any late answer the chance to arrive, and the map must still have no markers.
        Fleet.idleFor(1000)
        assertTrue(left.get().map().map.markers.isEmpty())

        // In track mode, MapActivity draws the same three markers as TrackActivity and moves the
        // marker when the seek bar is set.
        val played = Robolectric.buildActivity(MapActivity::class.java, window("RW0004")).setup()
        val track = played.get()
        Fleet.waitFor { track.findViewById<View>(R.id.controlView).visibility == View.VISIBLE }
        assertEquals("轨迹回放", track.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(3, track.map().map.markers.size)
        track.findViewById<SeekBar>(R.id.seekBar).progress = 20
        Fleet.waitFor { track.atCurrentPoint() }
        played.destroy()
    }
}
