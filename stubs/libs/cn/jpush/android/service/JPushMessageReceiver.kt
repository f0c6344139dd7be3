/*
 * Stand-in for JPush's JPushMessageReceiver and JCommonService (the receiver and service classes
 * the app subclasses for the push SDK): the receiver decodes the intents the push stand-in
 * (cn.jpush.android.api.PushServer) sends with action cn.jpush.android.intent.RECEIVE_MESSAGE and
 * calls the matching callback; the service only exists so the app's subclass can be declared.
 */
package cn.jpush.android.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.IBinder
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.api.PushServer

open class JCommonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}

abstract class JPushMessageReceiver : BroadcastReceiver() {

    final override fun onReceive(context: Context, intent: Intent) {
        when (intent.getStringExtra(PushServer.EXTRA_KIND)) {
            PushServer.KIND_REGISTER -> onRegister(context, intent.getStringExtra("registration_id"))
            PushServer.KIND_CONNECTED -> onConnected(context, intent.getBooleanExtra("connected", false))
            PushServer.KIND_ALIAS -> onAliasOperatorResult(context, JPushMessage(intent.getStringExtra("alias"), intent.getIntExtra("sequence", 0), intent.getIntExtra("error_code", 0)))
            PushServer.KIND_MESSAGE -> onMessage(context, CustomMessage().apply {
                messageId = intent.getStringExtra("msg_id") ?: ""
                title = intent.getStringExtra("title") ?: ""
                message = intent.getStringExtra("message") ?: ""
                extra = intent.getStringExtra("extra") ?: ""
            })
            PushServer.KIND_NOTIFICATION_ARRIVED -> onNotifyMessageArrived(context, PushServer.notificationOf(intent))
            PushServer.KIND_NOTIFICATION_OPENED -> onNotifyMessageOpened(context, PushServer.notificationOf(intent))
        }
    }

    open fun onRegister(context: Context?, registrationId: String?) {}

    open fun onConnected(context: Context?, isConnected: Boolean) {}

    /**
     * No branch of onReceive leads here, so this stub never calls onCommandResult, while the SDK
     * calls it with the results of its commands.
     */
    open fun onCommandResult(context: Context?, cmdMessage: CmdMessage?) {}

    open fun onAliasOperatorResult(context: Context?, jPushMessage: JPushMessage?) {}

    open fun onMessage(context: Context, customMessage: CustomMessage) {}

    open fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {}

    open fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {}
}
