/*
 * Job 1, the start: the splash screen asks the server for the version, then opens the login
 * screen or, with a stored session, the main screen.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.utils.DataServer

import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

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
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            next = shadowOf(splash).nextStartedActivity
            next != null
        }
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
    fun withStoredSessionOpensMain() {
        DataServer.mUserToken = "any-stored-token"
        DataServer.mUserEnterpriseId = 7
        assertEquals(MainActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun tokenWithoutEnterpriseStillOpensLogin() {
        DataServer.mUserToken = "any-stored-token"
        assertEquals(LoginActivity::class.java.name, launch().component!!.className)
    }
}
