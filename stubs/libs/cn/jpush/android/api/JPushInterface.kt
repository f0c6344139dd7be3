/*
 * Stand-in for JPush's JPushInterface (the push SDK's entry point): init registers the device with
 * the push stand-in (PushServer), which tells the app's receiver onRegister and onConnected;
 * setAlias / deleteAlias store the alias and answer with onAliasOperatorResult for the sequence.
 */
package cn.jpush.android.api

import android.content.Context
import android.util.Log

object JPushInterface {
    private var debug = false

    @JvmStatic
    fun setDebugMode(enabled: Boolean) {
        debug = enabled
    }

    @JvmStatic
    fun init(context: Context) {
        if (debug) Log.d("JPush", "init ${context.packageName}")
        PushServer.register(context)
    }

    @JvmStatic
    fun setAlias(context: Context, sequence: Int, alias: String?) {
        if (debug) Log.d("JPush", "setAlias $sequence $alias")
        PushServer.setAlias(context, sequence, alias)
    }

    @JvmStatic
    fun deleteAlias(context: Context, sequence: Int) {
        if (debug) Log.d("JPush", "deleteAlias $sequence")
        PushServer.setAlias(context, sequence, null)
    }
}
