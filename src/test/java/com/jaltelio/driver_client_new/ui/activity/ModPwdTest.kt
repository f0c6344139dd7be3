/*
 * Job 6, changing the password: a right old password changes it on the server and returns to the
 * login screen; unequal, empty or wrong entries are refused.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.widget.Button
import android.widget.EditText

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.utils.DataServer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Fills and submits ModPwdActivity's three fields, then checks the toast, the button's alpha, the
 * stored password and where the screen goes next. submit resets the toast before each click, so
 * every toast read afterwards belongs to that submit. toastAfter is for answers that arrive later,
 * from the server or its failure. Sign-in is repeated with the new password to confirm the change
 * on the server.
 */
@RunWith(RobolectricTestRunner::class)
class ModPwdTest {

    @Before
    fun setUp() {
        Fleet.fresh()
    }

    private fun ModPwdActivity.submit(old: String, new: String, confirm: String) {
        findViewById<EditText>(R.id.et_oldPwd).setText(old)
        findViewById<EditText>(R.id.et_newPwd).setText(new)
        findViewById<EditText>(R.id.et_confirmPwd).setText(confirm)
        ShadowToast.reset()
        // Checks made on the phone answer at once, so their toasts can be read right after this
        // click without a wait.
        findViewById<Button>(R.id.btn_submit).performClick()
    }

    private fun toastAfter(): String {
        // Waits, because server replies, and failures to reach the server, arrive after the click.
        Fleet.waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun rightOldPasswordChangesItAndReturnsToLogin() {
        Fleet.signIn()
        val mod = Robolectric.buildActivity(ModPwdActivity::class.java).setup().get()
        // The button starts half-transparent with the fields empty and becomes opaque once they
        // are filled.
        assertEquals(0.5f, mod.findViewById<Button>(R.id.btn_submit).alpha)
        mod.submit("123456", "abc789", "abc789")
        assertEquals(1.0f, mod.findViewById<Button>(R.id.btn_submit).alpha)
        Fleet.waitFor { mod.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(mod).nextStartedActivity.component!!.className)
        // The change ends the session, leaving the token empty.
        assertEquals("", DataServer.mUserToken)

        Fleet.signIn("driver01", "abc789")
        assertTrue(DataServer.mUserToken.isNotEmpty())
        // The token is emptied again so that the login screen below logs in from its fields.
        DataServer.mUserToken = ""
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_account).setText("driver01")
        login.findViewById<EditText>(R.id.et_password).setText("123456")
        login.findViewById<Button>(R.id.btn_login).performClick()
        Fleet.waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The old password, 123456, is now refused by the server.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
    }

    @Test
    fun unequalEmptyOrWrongEntriesAreRefused() {
        Fleet.signIn()
        val mod = Robolectric.buildActivity(ModPwdActivity::class.java).setup().get()
        mod.submit("123456", "abc789", "abc788")
        assertEquals("两次输入新密码不一致", ShadowToast.getTextOfLatestToast())
        mod.submit("", "", "")
        // Emptying the fields turns the button back to half-transparent.
        assertEquals(0.5f, mod.findViewById<Button>(R.id.btn_submit).alpha)
        assertEquals("请输入原密码", toastAfter())
        mod.submit("654321", "abc789", "abc789")
        assertEquals("原密码错误", toastAfter())
        assertFalse(mod.isFinishing)
        // None of the refused entries changed the stored password.
        assertEquals("123456", Fleet.server.store().account("driver01").password)
        Fleet.offline {
            mod.submit("123456", "abc789", "abc789")
            assertEquals(DataServer.NETWORK_ERROR_MESSAGE, toastAfter())
            // The failed request must close the loading dialog as well as show the network error.
            assertFalse(mod.loadingDialog.isShowing)
        }
    }
}
