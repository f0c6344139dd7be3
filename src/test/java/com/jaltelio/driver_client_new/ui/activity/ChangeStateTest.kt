/*
 * Job 9, taking over and handing over a vehicle: the scanner reads a vehicle's QR code, the next
 * screen shows that vehicle and binds or unbinds it, and the Me tab then shows the new plate. An
 * unknown code, an empty read and a vehicle another driver holds are refused.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView

import cn.bingoogolapple.qrcode.core.QRCodeView

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.ui.fragment.answer
import com.jaltelio.driver_client_new.ui.fragment.dialogText
import com.jaltelio.driver_client_new.ui.fragment.openMeTab
import com.jaltelio.driver_client_new.ui.fragment.tap
import com.jaltelio.driver_client_new.ui.fragment.text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * setUp grants the camera permission, so the scanner does not stop at a permission request; one
 * test denies it again.
 */
@RunWith(RobolectricTestRunner::class)
class ChangeStateTest {

    @Before
    fun setUp() {
        Fleet.fresh()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Feeds a code to the scanner view and expects the scanner to finish. It then builds the
     * vehicle screen from the intent the scanner started. It returns once that screen shows either
     * the shift button or the error layout, whichever the server's answer leads to.
     */
    private fun scan(code: String): ChangeStateActivity {
        val capture = Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
        capture.findViewById<QRCodeView>(R.id.ZXView).scan(code)
        assertTrue(capture.isFinishing)
        val screen = Robolectric.buildActivity(ChangeStateActivity::class.java, shadowOf(capture).nextStartedActivity).setup().get()
        Fleet.waitFor { screen.findViewById<View>(R.id.btnShift).visibility == View.VISIBLE || screen.visible(R.id.layError) }
        return screen
    }

    private fun ChangeStateActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun ChangeStateActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Taps the shift button, waits for the result dialog and returns its text. It answers the
     * dialog afterwards so the dialog is gone before the next step.
     */
    private fun ChangeStateActivity.confirm(): String? {
        tap(findViewById(R.id.btnShift))
        Fleet.waitFor { dialogText() != null }
        return dialogText().also { answer() }
    }

    @Test
    fun handOverThenTakeOverAnother() {
        val main = openMeTab()
        val handOver = scan("fleet://vehicle/bind?code=QR-013800000001")
        // The first code is the vehicle the driver holds, so the screen offers a hand-over. Every
        // text field is checked in the order of the id list.
        assertEquals(listOf("我要交班", "豫A12345", "08", "混凝土搅拌运输车", "12 m³", "国六", "确认交班"),
            listOf(R.id.tvTitle, R.id.tvPlantNo, R.id.vehID, R.id.vehType, R.id.tvCount, R.id.tvStandard, R.id.btnShift).map { handOver.text(it) })
        assertEquals("操作成功!", handOver.confirm())
        assertTrue(handOver.isFinishing)
        // The Me tab opened before the scan picks up the change on its own, without being rebuilt.
        Fleet.waitFor { main.text(R.id.tv_plantNO) == "未接班" }
        assertEquals("我要接班", main.text(R.id.btnChange))

        // With no vehicle held, the next scan offers a take-over instead.
        val takeOver = scan("fleet://vehicle/bind?code=QR-013800000002")
        assertEquals("我要接班", takeOver.text(R.id.tvTitle))
        assertEquals("确认接班", takeOver.text(R.id.btnShift))
        assertEquals("操作成功!", takeOver.confirm())
        Fleet.waitFor { main.text(R.id.tv_plantNO) == "豫A23456 | 12" }
        assertEquals("我要交班", main.text(R.id.btnChange))
        // The store now binds driver01 to vehicle 35, the one behind the second code.
        assertEquals(35, Fleet.server.store().account("driver01").vehicleId)
    }

    @Test
    fun unknownEmptyOrTakenCodesAreRefused() {
        Fleet.signIn("driver03", "111111")
        val capture = Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
        // An empty read neither finishes the scanner nor stops it spotting.
        capture.findViewById<QRCodeView>(R.id.ZXView).scan("")
        assertFalse(capture.isFinishing)
        assertTrue(capture.findViewById<QRCodeView>(R.id.ZXView).isSpotting)

        val unknown = scan("fleet://vehicle/bind?code=QR-000000000000")
        // An unknown code reaches the vehicle screen but shows the error layout. Rescanning starts
        // a new scanner and closes this screen.
        assertTrue(unknown.visible(R.id.layError))
        assertEquals("无效的车辆二维码", unknown.text(R.id.tvMsg))
        tap(unknown.findViewById(R.id.tvReScanCode))
        assertEquals(CaptureActivity::class.java.name, shadowOf(unknown).nextStartedActivity.component!!.className)
        assertTrue(unknown.isFinishing)

        // The server refuses because driver02 holds this vehicle. Both accounts keep what they
        // had: 0 for driver03, 36 for driver02.
        assertEquals("该车辆已由李师傅接班，请待其交班后再试", scan("fleet://vehicle/bind?code=QR-013800000003").confirm())
        assertEquals(0, Fleet.server.store().account("driver03").vehicleId)
        assertEquals(36, Fleet.server.store().account("driver02").vehicleId)
    }

    @Test
    fun refusedCameraOpensTheSettingsAndLeavesTheScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val capture = Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
        // The permission result is fed to the activity directly as a denial, the way the system
        // would deliver it.
        capture.onRequestPermissionsResult(1002, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(capture).nextStartedActivity.action)
        assertTrue(capture.isFinishing)
    }

    @Test
    fun errorCodeScreenShowsItsMessage() {
        // The error screen shows whatever text its msg extra carries, and rescanning just finishes
        // it.
        val screen = Robolectric.buildActivity(ErrorCodeActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
            ErrorCodeActivity::class.java).putExtra("msg", "请对准车辆二维码")).setup().get()
        assertEquals("请对准车辆二维码", screen.findViewById<TextView>(R.id.tvMsg).text)
        screen.findViewById<View>(R.id.tvReScanCode).performClick()
        assertTrue(screen.isFinishing)
    }
}
