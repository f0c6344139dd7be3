/*
 * Receives JPush callbacks and turns custom (pass-through) messages into app events and local
 * notifications. onMessage hands each message to processCustomMessage, which requires a non-empty
 * user token in DataServer, reads type, params and report from the message's extra JSON, posts
 * EventBus events, checks a per-type switch in DataServer and only then calls showNotification.
 * showNotification builds a PendingIntent through getDefaultIntent that reopens MainActivity
 * carrying the message fields. The other callbacks only log.
 */
package com.jaltelio.driver_client_new.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.event.AlarmMessageEvent
import com.jaltelio.driver_client_new.model.event.UnReadMessageEvent
import com.jaltelio.driver_client_new.ui.activity.MainActivity
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.SpeechUtil

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

class MyReceiver : JPushMessageReceiver() {

    private val TAG = "PushMessageReceiver"

    override fun onRegister(context: Context?, registrationId: String?) {
        super.onRegister(context, registrationId)
        Log.e(TAG, "[onRegister] 注册成功$registrationId")
    }

    override fun onCommandResult(context: Context?, cmdMessage: CmdMessage?) {
        super.onCommandResult(context, cmdMessage)
        Log.e(TAG, "[onRegister] 注册失败$cmdMessage")
    }

    override fun onConnected(context: Context?, isConnected: Boolean) {
        super.onConnected(context, isConnected)
        Log.e(TAG, "[onConnected] 连接成功$isConnected")
    }

    override fun onMessage(context: Context, customMessage: CustomMessage) {
        super.onMessage(context, customMessage)
        Log.e(TAG, "[onMessage] $customMessage")
        processCustomMessage(context, customMessage)
    }

    override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageOpened(context, message)
        // Tapping a notification built by JPush only logs here; taps on notifications from
        // showNotification go straight to MainActivity through their own PendingIntent.
        Log.e(TAG, "[onNotifyMessageOpened] $message")
    }

    /**
     * 解析自定义消息, 按开关展示通知
     */
    private fun processCustomMessage(context: Context, customMessage: CustomMessage) {

        // With no user token nothing is posted, spoken or shown, so a logged-out device ignores
        // custom pushes.
        if (DataServer.mUserToken.isEmpty()){
            return
        }

        // Every custom message for a logged-in user posts an unread event, before and regardless
        // of its type or any switch.
        EventBus.getDefault().post(UnReadMessageEvent())

        // Defaults: a message with empty or unparsable extra counts as type 1, so with extra "" it
        // posts AlarmMessageEvent("1") and is shown if mSwitchOverSpeed is on.
        var type = "1"
        var params = ""
        var report = ""

        if (customMessage.extra.isNotEmpty()) {
            // Each key is read in its own try, since getString throws when a key is missing; for
            // extra {"type":"25","report":"x"} type becomes 25 and report x, while params stays
            // empty without disturbing the other two.
            try {
                val json = JSONObject(customMessage.extra)
                if (json.length() > 0) {
                    type = json.getString("type")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                type = "1"
            }

            try {
                val json = JSONObject(customMessage.extra)
                if (json.length() > 0) {
                    params = json.getString("params")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                params = ""
            }

            try {
                val json = JSONObject(customMessage.extra)
                if (json.length() > 0) {
                    report = json.getString("report")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        //告警类型
        if (arrayListOf("1", "3", "4", "8", "30").contains(type)) {
            EventBus.getDefault().post(AlarmMessageEvent(type))
        }

        // Any type not matched below keeps false and is never shown.
        var isCanShow = false
        when (type) {
            //超速
            "1" -> {
                isCanShow = DataServer.mSwitchOverSpeed

            }
            //洒水
            "3" -> {
                isCanShow = DataServer.mSwitchSprinkling

            }
            //偏离
            "4" -> {
                isCanShow = DataServer.mSwitchDeviate
            }
            //非法卸料
            "8" -> {
                isCanShow = DataServer.mSwitchIllegalUnloading

            }
            //adas
            "30" -> {
                isCanShow = DataServer.mSwitchAdas
            }
            //消息开关打开且有播报内容时语音播报
            "25", "26" -> {
                // Speech happens before and independently of the notification, and needs both the
                // message switch and a non-empty report.
                isCanShow = DataServer.mSwitchMessage
                if (isCanShow) {
                    if (report.isNotEmpty()) {
                        SpeechUtil.speak(report)
                    }
                }
            }
            "27" -> {
                isCanShow = DataServer.mSwitchMessage
            }
        }
        if (isCanShow) {
            showNotification(context, customMessage.title, customMessage.message, type, params)
        }
    }


    /**
     * 显示一个通知
     */
    private fun showNotification(context: Context, title: String, content: String, type: String, params: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, "site")
        //Android 8.0需要设置channel，否则不显示通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("site", "工地端", NotificationManager.IMPORTANCE_HIGH)
            manager.createNotificationChannel(channel)
            builder.setChannelId("site")
        }
        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TASK
        // replaces the existing task so MainActivity starts fresh with these extras, read back
        // under title, content, key_type and params.
        val resultIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("title", title)
            putExtra("content", content)
            putExtra("key_type", type)
            putExtra("params", params)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val resultPendingIntent = getDefaultIntent(context, PendingIntent.FLAG_IMMUTABLE, resultIntent)
        val bigTextStyle = NotificationCompat.BigTextStyle()
        with(bigTextStyle) {
            setBigContentTitle(title)
            setSummaryText(context.getString(R.string.app_name))
            bigText(content)
        }

        builder.apply {
            setStyle(bigTextStyle)
            setSmallIcon(R.mipmap.ic_launcher)
            setContentIntent(resultPendingIntent)
            setTicker("您有新的通知")
            setWhen(System.currentTimeMillis())
            priority = NotificationCompat.PRIORITY_MAX
            setAutoCancel(true)
            setOngoing(false)
            setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_SOUND)
        }
        val notification = builder.build()
        // The uptime in milliseconds, cut to Int, serves as the id, so separate pushes get
        // separate notifications instead of replacing one another.
        manager.notify(SystemClock.uptimeMillis().toInt(), notification)
    }

    /**
     * 获取PendingIntent
     */
    private fun getDefaultIntent(context: Context, flags: Int, intent: Intent): PendingIntent {
        // A fresh request code per call keeps each notification's PendingIntent distinct, so its
        // extras are not shared with or overwritten by another notification's.
        return PendingIntent.getActivity(context, SystemClock.uptimeMillis().toInt(), intent, flags)
    }

}
