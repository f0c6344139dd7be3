/*
 * Builds the app's dialogs: a spinner with or without a text for running requests, the
 * first-start privacy agreement, a tip with one button, a question with two buttons, the
 * vehicle's QR code and the version update offer. Each callback runs after the dialog is
 * dismissed by its button.
 */
package com.jaltelio.common_library.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object DialogUtil {

    fun loadingDialog(context: Context): Dialog {
        val dialog = Dialog(context)
        dialog.setContentView(ProgressBar(context))
        dialog.setCancelable(false)
        return dialog
    }

    fun loadingTextDialog(context: Context, text: String): Dialog {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        val padding = ScreenUtils.dpToPx(20)
        layout.setPadding(padding, padding, padding, padding)
        layout.addView(ProgressBar(context))
        layout.addView(TextView(context).apply { this.text = text })
        val dialog = Dialog(context)
        dialog.setContentView(layout)
        dialog.setCancelable(false)
        return dialog
    }

    /**
     * Agreeing and refusing close the dialog; the agreement link keeps it open over the page it
     * opens.
     */
    fun showPrivacyAgreementDialog(
        context: Context,
        onAgree: () -> Unit,
        onReadAgreement: () -> Unit,
        onDisagree: () -> Unit
    ) {
        val dialog = AlertDialog.Builder(context)
            .setTitle("用户协议与隐私条款")
            .setMessage("欢迎使用司机端！请您阅读并同意《用户协议与隐私条款》，我们将按照条款收集和使用您的账号、位置和车辆信息，用于运输任务和车辆监控。")
            .setCancelable(false)
            .setPositiveButton("同意") { _, _ -> onAgree() }
            .setNegativeButton("不同意") { _, _ -> onDisagree() }
            .setNeutralButton("《用户协议与隐私条款》", null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { onReadAgreement() }
    }

    fun showTipDialog(context: Context?, content: String, buttonText: String, onConfirm: () -> Unit) {
        context ?: return
        AlertDialog.Builder(context)
            .setTitle("提示")
            .setMessage(content)
            .setCancelable(false)
            .setPositiveButton(buttonText) { _, _ -> onConfirm() }
            .show()
    }

    fun showNoTitleDialog(
        context: Context?,
        content: String,
        confirmText: String,
        cancelText: String,
        onConfirm: () -> Unit,
        onCancel: () -> Unit
    ) {
        context ?: return
        AlertDialog.Builder(context)
            .setMessage(content)
            .setCancelable(false)
            .setPositiveButton(confirmText) { _, _ -> onConfirm() }
            .setNegativeButton(cancelText) { _, _ -> onCancel() }
            .show()
    }

    /**
     * Shows the code as a QR picture for another phone to scan; a tap on it closes the dialog.
     */
    fun showCodeDialog(context: Context?, code: String, onClick: () -> Unit) {
        context ?: return
        val image = ImageView(context)
        val size = ScreenUtils.dpToPx(240)
        image.layoutParams = LinearLayout.LayoutParams(size, size)
        if (code.isNotEmpty()) {
            val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size)
            val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
            image.setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565))
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle("车辆二维码")
            .setView(image)
            .show()
        image.setOnClickListener {
            dialog.dismiss()
            onClick()
        }
    }

    fun showUpdateDialog(context: Context, content: String, buttonText: String, onUpdate: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle("发现新版本")
            .setMessage(content)
            .setPositiveButton(buttonText) { _, _ -> onUpdate() }
            .setNegativeButton("以后再说", null)
            .show()
    }
}
