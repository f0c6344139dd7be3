/*
 * Stand-in for JPush's push service and cloud (the part of the SDK that talks to JPush's servers
 * and wakes the app's receiver). Host/test hooks: pushCustomMessage and pushNotification send what
 * the cloud would send to this device (optionally only if the device's alias matches),
 * openNotification acts as a tap on a pushed notification, alias and registrationId read the
 * device's state. Receivers are found as the SDK finds them: the manifest receivers of this
 * package for action cn.jpush.android.intent.RECEIVE_MESSAGE (PackageManager
 * queryBroadcastReceivers); each gets the intent in onReceive on the main looper.
 */
package cn.jpush.android.api

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import cn.jpush.android.service.JPushMessageReceiver
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

object PushServer {
    const val ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE"
    internal const val EXTRA_KIND = "cn.jpush.android.stand_in.KIND"
    internal const val KIND_REGISTER = "register"
    internal const val KIND_CONNECTED = "connected"
    internal const val KIND_ALIAS = "alias"
    internal const val KIND_MESSAGE = "message"
    internal const val KIND_NOTIFICATION_ARRIVED = "notification_arrived"
    internal const val KIND_NOTIFICATION_OPENED = "notification_opened"
    private const val PREFS = "jpush_stand_in"
    private const val CHANNEL = "jpush_stand_in"

    private val handler = Handler(Looper.getMainLooper())
    private val ids = AtomicInteger(1)

    fun alias(context: Context): String? = prefs(context).getString("alias", null)

    fun registrationId(context: Context): String {
        val prefs = prefs(context)
        return prefs.getString("registration_id", null)
            ?: UUID.randomUUID().toString().replace("-", "").substring(0, 19).also {
                prefs.edit().putString("registration_id", it).apply()
            }
    }

    /** Sends a custom (pass-through) message; returns how many receivers it reached. */
    @JvmOverloads
    fun pushCustomMessage(context: Context, title: String, message: String, extra: String, toAlias: String? = null): Int {
        if (toAlias != null && toAlias != alias(context)) return 0
        return deliver(context, intent(KIND_MESSAGE)
            .putExtra("msg_id", ids.getAndIncrement().toString())
            .putExtra("title", title)
            .putExtra("message", message)
            .putExtra("extra", extra))
    }

    /** Shows a notification in the tray and tells the receivers it arrived; null when not for this device. */
    @JvmOverloads
    fun pushNotification(context: Context, title: String, content: String, extras: String = "", toAlias: String? = null): NotificationMessage? {
        if (toAlias != null && toAlias != alias(context)) return null
        val message = NotificationMessage().apply {
            msgId = ids.getAndIncrement().toString()
            notificationId = msgId.toInt()
            notificationTitle = title
            notificationContent = content
            notificationExtras = extras
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val opened = withNotification(intent(KIND_NOTIFICATION_OPENED), message)
        receivers(context).firstOrNull()?.let { opened.component = it }
        val tap = PendingIntent.getBroadcast(context, message.notificationId, opened,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_chat
        manager.notify(message.notificationId, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build())
        deliver(context, withNotification(intent(KIND_NOTIFICATION_ARRIVED), message))
        return message
    }

    /** What a tap on the pushed notification does: the receivers get onNotifyMessageOpened. */
    fun openNotification(context: Context, message: NotificationMessage): Int {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(message.notificationId)
        return deliver(context, withNotification(intent(KIND_NOTIFICATION_OPENED), message))
    }

    internal fun register(context: Context) {
        deliver(context, intent(KIND_REGISTER).putExtra("registration_id", registrationId(context)))
        deliver(context, intent(KIND_CONNECTED).putExtra("connected", true))
    }

    internal fun setAlias(context: Context, sequence: Int, alias: String?) {
        val edit = prefs(context).edit()
        if (alias.isNullOrEmpty()) edit.remove("alias") else edit.putString("alias", alias)
        edit.apply()
        deliver(context, intent(KIND_ALIAS).putExtra("alias", alias).putExtra("sequence", sequence).putExtra("error_code", 0))
    }

    internal fun notificationOf(intent: Intent) = NotificationMessage().apply {
        msgId = intent.getStringExtra("msg_id") ?: ""
        notificationId = intent.getIntExtra("notification_id", 0)
        notificationTitle = intent.getStringExtra("title") ?: ""
        notificationContent = intent.getStringExtra("content") ?: ""
        notificationExtras = intent.getStringExtra("extras") ?: ""
    }

    private fun withNotification(intent: Intent, message: NotificationMessage) = intent
        .putExtra("msg_id", message.msgId)
        .putExtra("notification_id", message.notificationId)
        .putExtra("title", message.notificationTitle)
        .putExtra("content", message.notificationContent)
        .putExtra("extras", message.notificationExtras)

    private fun intent(kind: String) = Intent(ACTION_RECEIVE_MESSAGE).putExtra(EXTRA_KIND, kind)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun receivers(context: Context): List<ComponentName> =
        context.packageManager.queryBroadcastReceivers(Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.packageName), 0)
            .map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }

    private fun deliver(context: Context, intent: Intent): Int {
        val app = context.applicationContext ?: context
        intent.setPackage(context.packageName)
        var reached = 0
        for (component in receivers(context)) {
            val receiver = Class.forName(component.className, true, app.classLoader).newInstance() as? JPushMessageReceiver ?: continue
            handler.post { receiver.onReceive(app, Intent(intent).setComponent(component)) }
            reached++
        }
        return reached
    }
}
