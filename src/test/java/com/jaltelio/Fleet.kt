/*
 * What the tests share: the backend stand-in, started in this JVM with the app pointed at it and
 * restarted from its seed on the same port before each test; the network lost, slow, or the
 * session refused for a while; a wait that runs the main looper until the app's Rx chains have
 * delivered; forgetting the last tap; and signing in through the login screen.
 */
package com.jaltelio

import android.os.Looper
import android.widget.Button
import android.widget.EditText

import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.ui.activity.LoginActivity
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.SPUtils
import com.jaltelio.stubserver.FleetServer

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object Fleet {

    private var current: FleetServer? = null

    val server: FleetServer
        get() = current ?: FleetServer.start(0).also {
            current = it
            System.setProperty("fleet.server", it.url())
        }

    /** A fresh server from the seed on the same port, and an app with no stored state. */
    fun fresh(): FleetServer {
        val port = server.port()
        server.stop()
        current = FleetServer.start(port)
        SPUtils.clearPreference()
        return server
    }

    /** Runs the block with the server down, as with no network; the same server comes back after. */
    fun offline(block: () -> Unit) {
        val port = server.port()
        val store = server.store()
        server.stop()
        try {
            block()
        } finally {
            current = FleetServer.start(port, store)
        }
    }

    /** Runs the block while the server holds every request, as a slow network does; they are answered after. */
    fun stalled(block: () -> Unit) = synchronized(server.store()) { block() }

    /** Runs the block with a session the server does not know, so it refuses every request. */
    fun refused(block: () -> Unit) {
        val token = DataServer.mUserToken
        DataServer.mUserToken = "expired"
        try {
            block()
        } finally {
            DataServer.mUserToken = token
        }
    }

    /** Runs the main looper for the time given, for replies that must not come. */
    fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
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

    /** Forgets the app's last tap: its double-tap guard outlives a test, whose clock starts over. */
    fun forgetLastTap() = ViewUtil::class.java.getDeclaredField("lastClickTime").run {
        isAccessible = true
        setLong(null, 0L)
    }

    /** Logs in on the login screen as the driver does, until it hands over to the main screen. */
    fun signIn(account: String = "driver01", password: String = "123456") {
        DataServer.mReadPrivacyAgreement = true
        DataServer.mAgreePrivacyAgreement = true
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_account).setText(account)
        login.findViewById<EditText>(R.id.et_password).setText(password)
        login.findViewById<Button>(R.id.btn_login).performClick()
        waitFor { login.isFinishing }
    }
}
