/*
 * Stand-in for BGAQRCode's QRCodeView and its Delegate (a camera preview that decodes QR codes):
 * the camera is a device, so startCamera only checks the CAMERA permission (without it the
 * delegate gets onScanQRCodeOpenCameraError) and shows a dark preview; startSpotAndShowRect waits
 * for a code. Host hooks: scan(code) hands the delegate a code as if the camera had read it (kept
 * until spotting starts), setAmbientDark(isDark) reports the light level. After a result spotting
 * stops, as the app restarts it for an empty code.
 */
package cn.bingoogolapple.qrcode.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat

abstract class QRCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface Delegate {
        fun onScanQRCodeSuccess(result: String?)
        fun onCameraAmbientBrightnessChanged(isDark: Boolean)
        fun onScanQRCodeOpenCameraError()
    }

    private var delegate: Delegate? = null
    private var pendingCode: String? = null
    private var hasPending = false
    var isCameraOpen = false
        private set
    var isSpotting = false
        private set

    fun setDelegate(delegate: Delegate?) {
        this.delegate = delegate
    }

    fun startCamera() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            delegate?.onScanQRCodeOpenCameraError()
            return
        }
        isCameraOpen = true
        setBackgroundColor(Color.rgb(20, 20, 20))
    }

    fun startSpotAndShowRect() {
        if (!isCameraOpen) startCamera()
        if (!isCameraOpen) return
        isSpotting = true
        if (hasPending) deliver()
    }

    fun stopCamera() {
        isSpotting = false
        isCameraOpen = false
        setBackgroundColor(Color.TRANSPARENT)
    }

    fun onDestroy() {
        stopCamera()
        delegate = null
    }

    fun scan(code: String?) {
        pendingCode = code
        hasPending = true
        if (isSpotting) deliver()
    }

    fun setAmbientDark(isDark: Boolean) {
        if (isCameraOpen) delegate?.onCameraAmbientBrightnessChanged(isDark)
    }

    private fun deliver() {
        val code = pendingCode
        hasPending = false
        pendingCode = null
        isSpotting = false
        delegate?.onScanQRCodeSuccess(code)
    }
}
