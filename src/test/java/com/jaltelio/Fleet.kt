/*
 * What the tests share: the backend stand-in started once in this JVM with the app pointed at it,
 * and a wait that runs the main looper until the app's Rx chains have delivered.
 */
package com.jaltelio

import android.os.Looper

import com.jaltelio.stubserver.FleetServer

import org.robolectric.Shadows.shadowOf

object Fleet {

    val server: FleetServer by lazy {
        FleetServer.start(0).also { System.setProperty("fleet.server", it.url()) }
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }
}
