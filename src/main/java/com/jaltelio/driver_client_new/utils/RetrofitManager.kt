/*
 * Builds the Retrofit service interfaces for four backends: the main API, login, orders and video.
 * Each lazy property builds its Retrofit on first access under a lock and keeps the resulting
 * service for the life of the process. Every Retrofit gets its own OkHttpClient from
 * getHttpClient, with body logging in a debuggable build, 20-second timeouts and the token header
 * interceptor. The token is read on every request, so a token that changes after login is used
 * without rebuilding any client.
 */
package com.jaltelio.driver_client_new.utils

import android.content.pm.ApplicationInfo

import com.jaltelio.MyApplication
import com.jaltelio.driver_client_new.net.ApiHelper
import com.jaltelio.driver_client_new.net.ApiLoginHelper
import com.jaltelio.driver_client_new.net.ApiOrderHelper
import com.jaltelio.driver_client_new.net.ApiVideoHelper

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitManager {

    // The system property fleet.server (e.g. http://127.0.0.1:8089/) points all four at one host.
    private val server: String? = System.getProperty("fleet.server")

    // Host of the live and playback streams (/live/..., /history/...); fleet.server points it too.
    val streamHost: String = server ?: "http://video-server.example:7777/"

    /**
     * Builds a new client, with its own connection pool, on every call; through the lazy
     * properties it runs once per Retrofit, so at most four times.
     */
    private fun getHttpClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor()
        // Logging is added before the header interceptor, so the logged request is the one from
        // before the token header is set. Bodies carry passwords and tokens, so only a debuggable
        // build logs them; a release build logs nothing.
        val debuggable = MyApplication.instance.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        logging.level = if (debuggable) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE

        return OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)//设置连接超时时间
            .readTimeout(20, TimeUnit.SECONDS)//设置读取超时时间
            .retryOnConnectionFailure(true)//设置可重试
            .addInterceptor(logging)
            .addInterceptor(addHeaderInterceptor())
            .build()
    }

    /**
     * 在每个请求中添加token
     */
    private fun addHeaderInterceptor(): Interceptor {
        // Reads DataServer.mUserToken when each request is sent, not when the client is built, so
        // the current token is always the one used.
        return Interceptor { chain ->
            val original = chain.request()
            //每次请求时读取当前的token
            val token = DataServer.mUserToken
            // header replaces any token header the caller already set rather than adding a second
            // one; the method and body are copied unchanged.
            val request = original.newBuilder()
                .header("token", token)
                .method(original.method, original.body)
                .build()

            chain.proceed(request)
        }
    }

    /**
     * SYNCHRONIZED lets concurrent first callers share one Retrofit and one service instance.
     */
    val apiHelper: ApiHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        this.getRetrofit().create(ApiHelper::class.java)
    }

    val apiLoginHelper: ApiLoginHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        this.getRetrofitLogin().create(
            ApiLoginHelper::class.java
        )
    }

    val apiVideoHelper: ApiVideoHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        this.getRetrofitVideo().create(ApiVideoHelper::class.java)
    }

    val apiOrderHelper: ApiOrderHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        this.getRetrofitOrder().create(
            ApiOrderHelper::class.java
        )
    }

    internal fun getRetrofit(): Retrofit {
        // Gson converts request and response bodies, and the RxJava2 adapter lets service methods
        // return Rx types.
        return Retrofit.Builder()
            .baseUrl(server ?: "https://api.fleet.example")
            .client(getHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    internal fun getRetrofitLogin(): Retrofit {
        // Same setup as getRetrofit; the four builders differ only in their base URL.
        return Retrofit.Builder()
            .baseUrl(server ?: "https://login.fleet.example/")
            .client(getHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    internal fun getRetrofitOrder(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(server ?: "https://order.fleet.example/")
            .client(getHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    internal fun getRetrofitVideo(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(server ?: "https://video.fleet.example/")
            .client(getHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }
}
