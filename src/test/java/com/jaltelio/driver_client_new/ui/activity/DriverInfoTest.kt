/*
 * Job 5, the driver's info: the profile cached at login, the password entry, and logging out,
 * which clears the session but keeps the account name and returns to the login screen.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView

import cn.jpush.android.api.PushServer

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.ui.fragment.answer
import com.jaltelio.driver_client_new.ui.fragment.dialogText
import com.jaltelio.driver_client_new.utils.DataServer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverInfoTest {

    @Before
    fun setUp() {
        Fleet.fresh()
    }

    private fun DriverInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsCachedProfileAndLogsOut() {
        // Signing in as driver02 before the screen is built fills the fields checked below.
        Fleet.signIn("driver02", "654321")
        val info = Robolectric.buildActivity(DriverInfoActivity::class.java).setup().get()
        // Clears starts made while the screen was being set up, so each nextStartedActivity check
        // below sees only what a click started.
        shadowOf(info).clearNextStartedActivities()
        assertEquals("李师傅", info.text(R.id.tvNickName))
        assertEquals("登录账号 driver02", info.text(R.id.tvUserAccount))
        assertEquals("13800000013", info.text(R.id.tvPhone))
        assertEquals("已上传", info.text(R.id.tvIdCard))
        assertEquals("未上传", info.text(R.id.tvSeniority))
        info.findViewById<View>(R.id.layModPwd).performClick()
        assertEquals(ModPwdActivity::class.java.name, shadowOf(info).nextStartedActivity.component!!.className)

        info.findViewById<View>(R.id.btnExit).performClick()
        assertEquals("确定要退出登录？", dialogText())
        // The negative answer changes nothing: the token stays and no screen starts.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(DataServer.mUserToken.isNotEmpty())
        assertNull(shadowOf(info).nextStartedActivity)

        info.findViewById<View>(R.id.btnExit).performClick()
        // answer() with no button given goes through with the logout, as the asserts that follow
        // show.
        answer()
        val login = shadowOf(info).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The login screen starts with FLAG_ACTIVITY_CLEAR_TASK, so no earlier screen stays under
        // it.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(info.isFinishing)
        assertEquals("", DataServer.mUserToken)
        // The token is emptied while the account name is kept.
        assertEquals("driver02", DataServer.mUserAccount)
        // The device's push alias reads back as null after logout.
        assertNull(PushServer.alias(info))
    }
}
