/*
 * Every activity of the manifest opens with the extras its callers send and shows its layout:
 * the check that no screen lacks a class or a resource.
 */
package com.jaltelio.driver_client_new

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.ViewGroup

import com.jaltelio.Fleet

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A single test walks every activity the manifest declares and reports all failures together.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Before
    fun setUp() {
        // A fresh seed and a signed-in session come first, so every screen opens against the same
        // known state.
        Fleet.fresh()
        Fleet.signIn()
    }

    private val window = arrayOf("startTime" to "2026-01-01 08:00:00", "endTime" to "2026-01-01 09:00:00")
    private val vehicle = arrayOf("vehNo" to "豫A12345", "vehSelfNo" to "01", "deviceNo" to "013800000001")

    /**
     * The map is keyed by each activity's simple class name. An activity missing from the map
     * opens with an empty intent, and every value here is added as a String extra.
     */
    private val extras: Map<String, Array<Pair<String, String>>> = mapOf(
        "AlarmSearchActivity" to arrayOf("VehType" to "", "AlarmSystemCode" to "", "AlarmTypeCode" to ""),
        "ChangeStateActivity" to arrayOf("url" to "fleet://vehicle/bind?code=QR-013800000002"),
        "TaskCompleteDetailActivity" to arrayOf("taskNo" to "RW0003", "vehicleId" to "34"),
        "TaskDetailActivity" to arrayOf("taskNo" to "RW0002"),
        "MapActivity" to arrayOf("type" to "3", "vehicle_id" to "豫A12345"),
        "TrackActivity" to arrayOf("type" to "1", "deviceNo" to "013800000001", *window),
        "VideoPlayBackActivity" to arrayOf(*vehicle, *window),
        "VideoPlayActivity" to vehicle,
        "VideoMaxPlayActivity" to arrayOf("url" to "http://127.0.0.1/files/a.mp4"),
        "AlarmDetailActivity" to arrayOf(
            "alarmNumStr" to "AD013800000001-0001", "alarmTypeName" to "疲劳驾驶", "plateNo" to "豫A12345",
            "enterpriseName" to "郑州中建商砼站", "alarmCarSpeed" to "40", "drivingDirection" to "北",
            "alarmDateTime" to "2026-01-01 08:00:00", "alarmLocation" to "郑州"
        ),
        "ErrorCodeActivity" to arrayOf("msg" to "二维码无效")
    )

    @Test
    fun everyActivityOpensWithItsLayout() {
        val context = RuntimeEnvironment.getApplication()
        val activities = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).activities!!
        // The manifest's activity count is pinned. Adding or removing an activity fails here until
        // this count, and the extras map if needed, are updated.
        assertEquals(29, activities.size)
        val failed = mutableListOf<String>()
        for (info in activities) {
            // The simple name is what the keys of extras use.
            val name = info.name.substringAfterLast('.')
            val intent = Intent().setClassName(context, info.name)
            extras[name]?.forEach { (key, value) -> intent.putExtra(key, value) }
            // These two extras are not Strings, so they are added outside the map: an Int for the
            // alarm search screen and a String list for the viewer.
            if (name == "AlarmSearchActivity") intent.putExtra("ShowAlarmType", 1)
            if (name == "ImageViewer") intent.putStringArrayListExtra("urls", arrayListOf("http://127.0.0.1/files/a.png"))
            // Each activity is tried on its own, and any Throwable is caught, errors included, so
            // one broken screen does not hide the rest.
            try {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(info.name) as Class<Activity>
                // setup() runs create, start and resume, so a screen that throws anywhere while
                // opening lands in failed with its exception.
                val activity = Robolectric.buildActivity(type, intent).setup().get()
                val content = activity.findViewById<ViewGroup>(android.R.id.content)
                // A content frame with no children means the activity set no layout, even though
                // it opened without throwing.
                if (content.childCount == 0) failed += "$name: empty"
            } catch (e: Throwable) {
                failed += "$name: $e"
            }
        }
        // Comparing with an empty list makes the failure message print every collected name and
        // reason at once.
        assertEquals(emptyList<String>(), failed)
    }
}
