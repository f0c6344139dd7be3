/*
 * Job 2, logging in: the privacy dialog on first start, the button rule, a refused password and a
 * login that loads the account and opens the main screen.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.jaltelio.Fleet
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.SPUtils

import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

import okhttp3.OkHttpClient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Each test starts fresh, so the privacy flags begin unset unless a test sets them before
     * building the login screen.
     */
    @Before
    fun setUp() {
        Fleet.fresh()
    }

    /**
     * Clicks a button on the newest dialog, then idles the main looper so the click's effects have
     * run before the asserts.
     */
    private fun clickPrivacy(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Both privacy flags are set before the activity is built, so the screens built this way are
     * the ones where a login goes through.
     */
    private fun agreedLogin(): LoginActivity {
        DataServer.mReadPrivacyAgreement = true
        DataServer.mAgreePrivacyAgreement = true
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun LoginActivity.type(account: String, password: String) {
        findViewById<EditText>(R.id.et_account).setText(account)
        findViewById<EditText>(R.id.et_password).setText(password)
    }

    @Test
    fun rightPasswordStoresSessionAndOpensMain() {
        // What the HTTP client logs; a build that is not debuggable must log no password or token.
        val logged = StringBuilder()
        // Collects the message text of every log record that reaches the logger named after
        // OkHttpClient; flush and close have nothing to do.
        val log = object : Handler() {
            override fun publish(record: LogRecord) {
                logged.append(record.message).append('\n')
            }

            override fun flush() {}

            override fun close() {}
        }
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(log)
        val login = agreedLogin()
        login.type("driver01", "123456")
        login.findViewById<Button>(R.id.btn_login).performClick()
        // The wait ends once MainActivity has been started. The handler is removed right after so
        // that later logging does not feed this builder.
        Fleet.waitFor { shadowOf(login).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        Logger.getLogger(OkHttpClient::class.java.name).removeHandler(log)
        // The token is checked to be non-empty before it is searched for in the captured log.
        assertTrue(DataServer.mUserToken.isNotEmpty())
        assertTrue(DataServer.mUserEnterpriseId != 0)
        assertEquals("driver01", DataServer.mUserAccount)
        assertTrue(login.isFinishing)
        assertFalse(logged.contains("123456"))
        assertFalse(logged.contains(DataServer.mUserToken))
    }

    @Test
    fun wrongPasswordShowsServerMessageAndStays() {
        val login = agreedLogin()
        login.type("driver01", "wrong")
        login.findViewById<Button>(R.id.btn_login).performClick()
        Fleet.waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The server's refusal text shows as a toast. No token is stored, and the login screen
        // stays open with nothing started.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        assertTrue(DataServer.mUserToken.isEmpty())
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun loginButtonNeedsBothFields() {
        val login = agreedLogin()
        val button = login.findViewById<Button>(R.id.btn_login)
        // The button is enabled only while both fields hold text; each type call sets both fields
        // anew.
        assertFalse(button.isEnabled)
        login.type("driver01", "")
        assertFalse(button.isEnabled)
        login.type("driver01", "123456")
        assertTrue(button.isEnabled)
        login.type("", "123456")
        assertFalse(button.isEnabled)
    }

    @Test
    fun untickedAgreementRefusesLogin() {
        // The agreement is marked read but not agreed, so a login with valid details is refused
        // with a toast and no token is stored.
        DataServer.mReadPrivacyAgreement = true
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type("driver01", "123456")
        login.findViewById<Button>(R.id.btn_login).performClick()
        assertEquals("请勾选并同意《用户协议与隐私条款》", ShadowToast.getTextOfLatestToast())
        assertTrue(DataServer.mUserToken.isEmpty())
    }

    @Test
    fun privacyDialogOnFirstStart() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The neutral button opens the agreement screen. The positive one then records read and
        // agreed, and keeps the login screen open.
        clickPrivacy(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(AgreementActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        clickPrivacy(DialogInterface.BUTTON_POSITIVE)
        assertTrue(DataServer.mReadPrivacyAgreement)
        assertTrue(DataServer.mAgreePrivacyAgreement)
        assertFalse(login.isFinishing)

        // After the stored preferences are cleared, a new login screen shows the dialog again.
        // Refusing it finishes the screen and leaves the agreement flag false.
        SPUtils.clearPreference()
        val refused = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        clickPrivacy(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(refused.isFinishing)
        assertFalse(DataServer.mAgreePrivacyAgreement)
    }
}
