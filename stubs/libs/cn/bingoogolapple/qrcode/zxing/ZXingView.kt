/*
 * Stand-in for BGAQRCode's ZXingView (the ZXing-decoding scanner view): the QRCodeView stand-in
 * under the class name the layout uses.
 */
package cn.bingoogolapple.qrcode.zxing

import android.content.Context
import android.util.AttributeSet
import cn.bingoogolapple.qrcode.core.QRCodeView

class ZXingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : QRCodeView(context, attrs, defStyleAttr)
