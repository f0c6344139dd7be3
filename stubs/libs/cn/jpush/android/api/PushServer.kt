/*
 * Stand-in for JPush's push service and cloud (the part of the SDK that talks to JPush's servers
 * and wakes the app's receiver). Host/test hooks: pushCustomMessage and pushNotification send what
 * the cloud would send to this device (if toAlias is given, only when it is the device's alias),
 * openNotification acts as a tap on a pushed notification; alias and registrationId read the
 * device's state. Receivers are found as the SDK finds them: this package's manifest receivers for
 * action cn.jpush.android.intent.RECEIVE_MESSAGE (PackageManager.queryBroadcastReceivers); each is
 * created and gets the intent in onReceive on the main looper. The hooks return how many
 * receivers were reached.
 */
package cn.jpush.android.api

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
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

    private val handler = Handler(Looper.getMainLooper())
    private val ids = AtomicInteger(1)

    fun alias(context: Context): String? = prefs(context).getString("alias", null)

    fun registrationId(context: Context): String = prefs(context).getString("registration_id", null)
        ?: UUID.randomUUID().toString().replace("-", "").take(19).also { prefs(context).edit().putString("registration_id", it).apply() }

    @JvmOverloads
    fun pushCustomMessage(context: Context, title: String, message: String, extra: String, toAlias: String? = null): Int {
        if (toAlias != null && toAlias != alias(context)) return 0
        return deliver(context, intent(KIND_MESSAGE).putExtra("msg_id", ids.getAndIncrement().toString())
            .putExtra("title", title).putExtra("message", message).putExtra("extra", extra))
    }

    @JvmOverloads
    fun pushNotification(context: Context, title: String, content: String, extras: String = "", toAlias: String? = null): Int {
        if (toAlias != null && toAlias != alias(context)) return 0
        val id = ids.getAndIncrement()
        return deliver(context, intent(KIND_NOTIFICATION_ARRIVED).putExtra("msg_id", id.toString()).putExtra("notification_id", id)
            .putExtra("title", title).putExtra("content", content).putExtra("extras", extras))
    }

    fun openNotification(context: Context, message: NotificationMessage): Int = deliver(context, intent(KIND_NOTIFICATION_OPENED)
        .putExtra("msg_id", message.msgId).putExtra("notification_id", message.notificationId)
        .putExtra("title", message.notificationTitle).putExtra("content", message.notificationContent)
        .putExtra("extras", message.notificationExtras))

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

    private fun intent(kind: String) = Intent(ACTION_RECEIVE_MESSAGE).putExtra(EXTRA_KIND, kind)

    private fun prefs(context: Context) = context.getSharedPreferences("jpush_stand_in", Context.MODE_PRIVATE)

    private fun deliver(context: Context, intent: Intent): Int {
        val app = context.applicationContext ?: context
        intent.setPackage(context.packageName)
        var reached = 0
        for (info in context.packageManager.queryBroadcastReceivers(Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.packageName), 0)) {
            val component = ComponentName(info.activityInfo.packageName, info.activityInfo.name)
            val receiver = Class.forName(component.className, true, app.classLoader).newInstance() as? JPushMessageReceiver ?: continue
            handler.post { receiver.onReceive(app, Intent(intent).setComponent(component)) }
            reached++
        }
        return reached
    }
}
