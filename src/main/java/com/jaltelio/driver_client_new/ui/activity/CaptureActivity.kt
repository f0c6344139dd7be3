/*
 * Scans a QR code with the camera once camera permission is granted. On a non-empty result it
 * opens ChangeStateActivity with the result as the "url" extra and closes itself. Permission is
 * requested through EasyPermissions with request code 1002 on every onStart. The system result is
 * forwarded back to EasyPermissions, which calls onPermissionsGranted to start the camera or
 * onPermissionsDenied to open the app's settings. The camera is stopped in onStop and the scanner
 * view released in onDestroy.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils

import cn.bingoogolapple.qrcode.core.QRCodeView

import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.utils.DataServer

import kotlinx.android.synthetic.main.activity_capture.*

import pub.devrel.easypermissions.EasyPermissions

class CaptureActivity : BaseActivity(), QRCodeView.Delegate,
    EasyPermissions.PermissionCallbacks {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)
        initView()
    }

    private fun initView() {
        ZXView.setDelegate(this)
        tvTitle.text = "扫码二维码"
        imgBack.setOnClickListener { onBackPressed() }
    }


    override fun onScanQRCodeOpenCameraError() {
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
    }

    /**
     * 摄像头动态权限申请
     */
    private fun askPermissionOfCamera() {
        EasyPermissions.requestPermissions(
            this,
            "二维码扫码,请允许获取您的摄像头权限权限",
            DataServer.ACCESS_CAMERA_CODE,
            Manifest.permission.CAMERA
        )
    }

    override fun onStart() {
        super.onStart()
        // Because onStop stops the camera, requesting here on each start is what restarts scanning
        // when the screen comes back.
        askPermissionOfCamera()
    }

    override fun onStop() {
        ZXView.stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        ZXView.onDestroy()
        super.onDestroy()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == DataServer.ACCESS_CAMERA_CODE) {
            toast("摄像头权限获取失败,扫码功能不可用！")
            // Opens this app's system details page so the user can grant the camera permission by
            // hand, and closes the scanner: coming back to it would ask again and, still refused,
            // open the settings again, so the user could never leave.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", packageName, null)
            })
            finish()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == DataServer.ACCESS_CAMERA_CODE) {
            ZXView.startCamera()
            ZXView.startSpotAndShowRect() // 显示扫描矩形
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without this forwarding, neither onPermissionsGranted nor onPermissionsDenied would be
        // called.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun vibrate() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and later use a 500 ms one-shot effect at default amplitude; older versions
            // use the plain duration overload.
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(500)
        }
    }

    override fun onScanQRCodeSuccess(result: String?) {
        // A null or empty result restarts spotting and keeps the scanner open.
        if (TextUtils.isEmpty(result)) {
            ZXView.startSpotAndShowRect();
            return
        }
        val intent = Intent(this,ChangeStateActivity::class.java)
            .apply {
                putExtra("url",result)
            }
        startActivity(intent)
        // Passing 0 for both animations switches screens with no transition, and finish() keeps
        // the scanner off the back stack.
        overridePendingTransition(0,0)
        finish()
    }
}
