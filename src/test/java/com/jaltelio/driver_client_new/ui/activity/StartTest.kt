/*
 * Job 1, the start: the splash screen asks the server for the version, then opens the login
 * screen or, with a stored session, the main screen, which offers the update it found.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent

import com.jaltelio.Fleet
import com.jaltelio.common_library.utils.AppUtils
import com.jaltelio.driver_client_new.ui.fragment.answer
import com.jaltelio.driver_client_new.ui.fragment.dialogText
import com.jaltelio.driver_client_new.utils.DataServer
import com.king.app.updater.UpdateConfig

import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Runs SplashActivity until it starts its next activity and checks that target and what DataServer
 * kept from the version check. The stub's version is newer than the app's, so a stored session
 * leads to MainActivity offering the update. The update offer is then checked to start the
 * download service with the stub's APK address. Lowering the server's version to the app's own
 * code must stop a later launch from showing any new dialog.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() {
        Fleet.fresh()
    }

    private fun launch(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        Fleet.waitFor {
            // Each round moves the main looper's clock on by a second, so delayed splash work can
            // run before the started intent is read.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            next = shadowOf(splash).nextStartedActivity
            next != null
        }
        // The splash must finish itself as it hands over.
        assertTrue(splash.isFinishing)
        return next!!
    }

    @Test
    fun withoutSessionOpensLoginAndRecordsNewerVersion() {
        val next = launch()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(DataServer.mNeedUpdate)
        assertTrue(DataServer.mUpdateUrl.startsWith("http"))
    }

    @Test
    fun withStoredSessionOpensMainThatOffersTheUpdateFound() {
        DataServer.mUserToken = "seed-token-driver01"
        // A stored session here is a token together with an enterprise id; the last test shows
        // that a token alone still leads to login.
        DataServer.mUserEnterpriseId = 1001
        val next = launch()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The offer dialog shows the server's version text, and answering it starts the download
        // service.
        assertEquals(Fleet.server.store().version.content, dialogText())
        answer()
        val download = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(Fleet.server.store().fileUrl(Fleet.server.store().version.apkFile),
            download.getParcelableExtra<UpdateConfig>("app_update_config")!!.url)

        // With the server's version equal to the app's own code, a new launch finds no update, so
        // the number of shown dialogs must not grow.
        Fleet.server.store().version.version = AppUtils.getVersionCode(main)
        val shown = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(MainActivity::class.java, launch()).setup()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun tokenWithoutEnterpriseStillOpensLogin() {
        DataServer.mUserToken = "any-stored-token"
        assertEquals(LoginActivity::class.java.name, launch().component!!.className)
    }
}
