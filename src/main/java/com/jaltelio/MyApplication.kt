/*
 * The application object. It keeps itself in `instance` before anything else runs, since the
 * preference delegates and toasts use it as their Context.
 */
package com.jaltelio

import android.app.Application

import cn.jpush.android.api.JPushInterface

class MyApplication : Application() {

    companion object {
        lateinit var instance: MyApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        JPushInterface.init(this)
    }
}
