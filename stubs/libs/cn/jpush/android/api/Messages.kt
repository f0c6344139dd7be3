/*
 * Stand-in for JPush's message classes (CustomMessage, NotificationMessage, CmdMessage,
 * JPushMessage; values the push service hands the app's receiver): plain holders of what was
 * pushed or of the result of an alias operation.
 */
package cn.jpush.android.api

class CustomMessage {
    @JvmField var messageId: String = ""
    @JvmField var title: String = ""
    @JvmField var message: String = ""
    @JvmField var extra: String = ""

    override fun toString() = "CustomMessage{messageId=$messageId, title=$title, message=$message, extra=$extra}"
}

class NotificationMessage {
    @JvmField var msgId: String = ""
    @JvmField var notificationId: Int = 0
    @JvmField var notificationTitle: String = ""
    @JvmField var notificationContent: String = ""
    @JvmField var notificationExtras: String = ""

    override fun toString() =
        "NotificationMessage{msgId=$msgId, notificationId=$notificationId, title=$notificationTitle, content=$notificationContent, extras=$notificationExtras}"
}

class CmdMessage(@JvmField val cmd: Int, @JvmField val errorCode: Int, @JvmField val msg: String?) {
    override fun toString() = "CmdMessage{cmd=$cmd, errorCode=$errorCode, msg=$msg}"
}

class JPushMessage(val alias: String?, val sequence: Int, val errorCode: Int) {
    override fun toString() = "JPushMessage{alias=$alias, sequence=$sequence, errorCode=$errorCode}"
}
