/*
 * Stand-in for Tencent LiteAV's TXLiveConstants (the player SDK's event and mode numbers): the
 * values the app's listeners compare with, and rotations in degrees.
 */
package com.tencent.rtmp

object TXLiveConstants {
    const val RENDER_MODE_ADJUST_RESOLUTION = 1
    const val RENDER_ROTATION_PORTRAIT = 0
    const val RENDER_ROTATION_LANDSCAPE = 270
    const val PLAY_EVT_PLAY_BEGIN = 2004
    const val PLAY_EVT_PLAY_PROGRESS = 2005
    const val PLAY_EVT_PLAY_END = 2006
    const val PLAY_EVT_PLAY_LOADING = 2007
    const val PLAY_ERR_NET_DISCONNECT = -2301
    const val EVT_PLAY_PROGRESS = "EVT_PLAY_PROGRESS"
    const val EVT_PLAY_DURATION = "EVT_PLAY_DURATION"
}
