/*
 * Stand-in for Tencent LiteAV's TXCloudVideoView (the surface the native video renderer draws
 * on): a black frame that shows no picture; it keeps the render rotation, the source its player
 * is playing (playingUrl, a host hook) and whether it was destroyed.
 */
package com.tencent.rtmp.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout

class TXCloudVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var rotationDegrees = 0
    var playingUrl: String? = null
        internal set
    var isDestroyed = false
        private set

    init {
        setBackgroundColor(Color.BLACK)
    }

    fun setRenderRotation(rotation: Int) {
        rotationDegrees = rotation
    }

    fun getRenderRotation(): Int = rotationDegrees

    fun onDestroy() {
        isDestroyed = true
        playingUrl = null
    }
}
