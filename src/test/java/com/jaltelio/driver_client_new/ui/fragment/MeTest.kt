/*
 * Job 4, the Me tab: the account from the server, redrawn on account events; the status switch,
 * version check, cache, entries and QR code. Also helpers the account jobs' tests share.
 */
package com.jaltelio.driver_client_new.ui.fragment

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.jaltelio.Fleet
import com.jaltelio.common_library.utils.AppUtils
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.event.AlarmMessageEvent
import com.jaltelio.driver_client_new.model.event.UpdateAccountStateEvent
import com.jaltelio.driver_client_new.ui.activity.*
import com.king.app.updater.UpdateConfig
import com.king.app.updater.service.DownloadService

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Signs in and opens the main screen on the Me tab, once the account has been drawn. */
fun openMeTab(account: String = "driver01", password: String = "123456"): MainActivity {
    Fleet.signIn(account, password)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Tab index 2 is the Me tab.
    main.showTab(2)
    // A non-empty plate text means the account has been drawn. This also holds for a driver
    // without a vehicle, whose plate shows the no-vehicle label.
    Fleet.waitFor { main.text(R.id.tv_plantNO).isNotEmpty() }
    // Entries queued while opening the screen are dropped, so each later nextStartedActivity
    // reflects a tap made by the test.
    shadowOf(main).clearNextStartedActivities()
    return main
}

/**
 * Finds the first fragment that is a MeFragment. requireView throws if that fragment currently has
 * no view.
 */
fun MainActivity.me(): View = supportFragmentManager.fragments.first { it is MeFragment }.requireView()

fun MainActivity.text(id: Int) = me().findViewById<TextView>(id).text.toString()

/**
 * Returns the latest dialog only when it is an AlertDialog that is still showing. A dismissed
 * dialog therefore counts as none.
 */
fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

fun dialogText() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/**
 * After the button (positive by default) is clicked, the main looper is idled, so work posted by
 * the click runs before the caller asserts.
 */
fun answer(which: Int = DialogInterface.BUTTON_POSITIVE) {
    dialog()!!.getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class MeTest {

    @Before
    fun setUp() {
        Fleet.fresh()
    }

    @Test
    fun showsAccountAndOpensEachEntry() {
        val main = openMeTab()
        assertEquals("张师傅", main.text(R.id.tv_name))
        assertEquals("正常", main.text(R.id.tvStatus))
        assertEquals("豫A12345 | 08", main.text(R.id.tv_plantNO))
        assertEquals("我要交班", main.text(R.id.btnChange))
        mapOf(R.id.flMsg to MessageListActivity::class, R.id.lay_transport_record to TaskRecordActivity::class,
            R.id.lay_repair_record to RepairRecordActivity::class, R.id.lay_suggest to SuggestActivity::class,
            R.id.lay_alarm_record to AlarmActivity::class, R.id.lay_push_setting to PushSettingActivity::class,
            R.id.lay_agreement to AgreementActivity::class, R.id.btnChange to CaptureActivity::class,
            R.id.tv_plantNO to VehInfoActivity::class, R.id.tv_name to DriverInfoActivity::class).forEach { (id, screen) ->
            tap(main.me().findViewById(id))
            // nextStartedActivity removes the entry it returns, so each pass through the loop
            // checks only the screen its own tap opened.
            assertEquals(screen.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        tap(main.me().findViewById(R.id.flQRCode))
        assertEquals("车辆二维码", dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
    }

    @Test
    fun withoutVehicleEntriesAskToTakeOneOver() {
        val main = openMeTab("driver03", "111111")
        assertEquals("未接班", main.text(R.id.tv_plantNO))
        assertEquals("我要接班", main.text(R.id.btnChange))
        assertEquals(View.GONE, main.me().findViewById<View>(R.id.tvStatus).visibility)
        assertEquals(View.GONE, main.me().findViewById<View>(R.id.flQRCode).visibility)
        // Each entry that needs a vehicle shows the bind prompt instead. Confirming it opens
        // CaptureActivity, the same screen the take-over button opens.
        for (id in listOf(R.id.flMsg, R.id.lay_repair_record, R.id.lay_alarm_record, R.id.tv_plantNO)) {
            tap(main.me().findViewById(id))
            assertEquals("请先绑定车辆", dialogText())
            answer()
            assertEquals(CaptureActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun accountEventsRedrawAndStatusSwitches() {
        val main = openMeTab()
        Fleet.server.store().vehicle(34).vehicleState = 0
        // The store's vehicle state is changed first and the event is posted afterwards, so the
        // redraw must fetch the new state from the server.
        EventBus.getDefault().post(UpdateAccountStateEvent())
        Fleet.waitFor { main.text(R.id.tvStatus) == "停运中" }

        tap(main.me().findViewById(R.id.tvStatus))
        assertEquals("当前车辆为停运状态", dialogText())
        answer()
        Fleet.waitFor { main.text(R.id.tvStatus) == "正常" }
        // Confirming from the stopped state writes state 1 back to the store's vehicle.
        assertEquals(1, Fleet.server.store().vehicle(34).vehicleState)

        tap(main.me().findViewById(R.id.tvStatus))
        assertEquals("当前车辆为正常运行状态", dialogText())
        answer()
        // Confirming from the normal state changes nothing in place; it opens StopVehActivity
        // instead.
        assertEquals(StopVehActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun newerVersionOffersDownloadSameOneIsCurrent() {
        val main = openMeTab()
        assertEquals("v 1.0", main.text(R.id.tv_version))
        tap(main.me().findViewById(R.id.lay_version_update))
        Fleet.waitFor { dialog() != null }
        assertEquals(Fleet.server.store().version.content, dialogText())
        answer()
        val download = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(DownloadService::class.java.name, download.component!!.className)
        // The download service's config must carry the store's file url for the version's apk.
        assertEquals(Fleet.server.store().fileUrl(Fleet.server.store().version.apkFile),
            download.getParcelableExtra<UpdateConfig>("app_update_config")!!.url)

        // With the store's version equal to the app's own version code, the check finds nothing
        // newer and only shows a toast.
        Fleet.server.store().version.version = AppUtils.getVersionCode(main)
        tap(main.me().findViewById(R.id.lay_version_update))
        Fleet.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已经是最新版本了!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cacheSizeShownAndCleared() {
        // The file is written before the tab opens, so the size shown includes it: 3 × 1024 = 3072
        // bytes, displayed as 3.00KB.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "tiles.bin").apply { writeBytes(ByteArray(3 * 1024)) }
        val main = openMeTab()
        assertEquals("3.00KB", main.text(R.id.tv_cache))
        tap(main.me().findViewById(R.id.lay_clean_cache))
        assertEquals("确定要清除缓存?", dialogText())
        answer()
        assertEquals("0B", main.text(R.id.tv_cache))
        assertFalse(file.exists())
    }

    @Test
    fun aNewViewOfTheTabTakesTheEventsAgain() {
        val main = openMeTab()
        val me = main.supportFragmentManager.fragments.first { it is MeFragment }
        // Detaching and attaching the fragment destroys and recreates its view. The new view must
        // register for events again.
        main.supportFragmentManager.beginTransaction().detach(me).commitNow()
        main.supportFragmentManager.beginTransaction().attach(me).commitNow()
        Fleet.waitFor { main.text(R.id.tv_plantNO).isNotEmpty() }
        EventBus.getDefault().post(AlarmMessageEvent("1"))
        // The test asserts straight after post without waiting, so it expects the event to be
        // handled before post returns.
        assertEquals(View.VISIBLE, main.me().findViewById<View>(R.id.alarmView).visibility)
    }
}
