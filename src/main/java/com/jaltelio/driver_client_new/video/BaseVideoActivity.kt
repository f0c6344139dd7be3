/*
 * Base for activities that control a remote video device: subclasses call these methods with a
 * device number and channel and get results through the abstract callbacks. Each request runs on
 * the IO scheduler, is observed on the main thread, and parses a JSON reply whose "code" string
 * "0" means success. Every request's Disposable is kept in a field so onDestroy can dispose any
 * still pending; the history ones, which share a field, are also registered through
 * addDisposables. History playback takes two steps: a begin time not yet seen triggers an init
 * request, and a later call with the same begin time plays; oldBeginTime holds that state.
 */
package com.jaltelio.driver_client_new.video

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.HistoryVideoModel
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject

abstract class BaseVideoActivity : BaseActivity() {

    private var cmdStart: Disposable? =null
    /**
     * Shared by getHistoryList, initHistoryVideo and playHistoryVideo, so each new request
     * replaces the stored handle; each is also registered through addDisposables, which
     * onDestroy clears.
     */
    private var historyRequest: Disposable? =null
    private var pauseHistoryRequest: Disposable? =null
    private var resumeHistoryRequest: Disposable? =null
    private val okHttpClient:okhttp3.OkHttpClient by lazy { OkHttpClient() }
    /**
     * Begin time last sent to init; playHistoryVideo compares against it to choose between init
     * and play.
     */
    private var oldBeginTime = ""
    abstract fun onInitSuccess()
    abstract fun onPlaySuccess()
    abstract fun onPauseSuccess()
    abstract fun showHistory(videoModel: HistoryVideoModel?)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The translucent status flag is only available from KITKAT on.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            window.addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }

    }

    fun sendPlayCMD(deviceNo:String, channel: String) {

     // Both the result and any error are ignored.
     cmdStart= RetrofitManager.apiVideoHelper
            .sendPlayCMD(deviceNo,channel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

            },{

            })

    }

    fun getHistoryList(deviceNo: String, channel: String, beginTimeStr: String, endTimeStr: String) {
        // Segments of another channel must be inited again, even at a begin time already seen.
        oldBeginTime = ""
        historyRequest=RetrofitManager.apiVideoHelper
            .getVideoHistory(deviceNo,beginTimeStr,endTimeStr,channel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<HistoryVideoModel>{
                showHistory(it)
            },Consumer<Throwable> {
                // A failure reaches the subclass as no model at all.
                showHistory(null)
            })
        addDisposables(historyRequest)

    }

    fun initHistoryVideo(deviceNo: String, channel: String, beginTime: String, endTime: String) {
        historyRequest = RetrofitManager.apiVideoHelper.initVideoHistory(deviceNo, beginTime, endTime, channel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<String> { jsonStr->
                try {
                    val jBase =JSONObject(jsonStr)
                    // A reply without a "code" key throws JSONException, caught below. Any reply
                    // but code "0" forgets the begin time, so the next call inits again.
                    if (jBase.length()>0&&jBase.getString("code")=="0"){
                        onInitSuccess()
                    } else {
                        oldBeginTime = ""
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                    oldBeginTime = ""
                }

            },Consumer<Throwable> {
                // A failed init of the segment still current calls playHistoryVideo: oldBeginTime
                // equals beginTime, so the play branch is taken. The begin time is forgotten
                // afterwards, so the next call inits again. A segment since replaced (another
                // tapped, or the channel switched) is left alone, so its init is not sent again.
                if (oldBeginTime == beginTime) {
                    playHistoryVideo(deviceNo, channel, beginTime, endTime)
                    oldBeginTime = ""
                }
            })
        addDisposables(historyRequest)

    }

    fun playHistoryVideo(deviceNo: String, channel: String, beginTime: String, endTime: String) {
        // Example: a first call with begin time A inits and records A, a second call with A plays,
        // and a call with B inits again.
        if (oldBeginTime != beginTime){
            initHistoryVideo(deviceNo,channel,beginTime,endTime)
            // Recorded after subscribing; the callbacks are posted to the main thread, so they see
            // this new value.
            oldBeginTime=beginTime
        }else{
            // Reuses historyRequest, replacing the handle of any earlier history request.
            historyRequest=RetrofitManager.apiVideoHelper.playVideoHistory(deviceNo,channel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<String> {jsonStr->
                    try {
                        val jBase =JSONObject(jsonStr)
                        if (jBase.length()>0&&jBase.getString("code")=="0"){
                            onPlaySuccess()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },Consumer<Throwable> {
                    toast(DataServer.NETWORK_ERROR_MESSAGE)
                })
            addDisposables(historyRequest)
        }

    }

     fun pauseHistoryVideo(deviceNo: String, channel: String) {
         // onPauseSuccess runs only when the reply's code is "0"; network errors are dropped
         // silently.
         pauseHistoryRequest = RetrofitManager.apiVideoHelper.pauseVideoHistory(deviceNo, channel)
             .subscribeOn(Schedulers.io())
             .observeOn(AndroidSchedulers.mainThread())
             .subscribe(Consumer<String> {jsonStr ->
                 try {
                     val jBase =JSONObject(jsonStr)
                     if (jBase.length()>0&&jBase.getString("code")=="0"){
                         onPauseSuccess()
                     }
                 } catch (e: JSONException) {
                     e.printStackTrace()
                 }
             },Consumer<Throwable> {

             })
    }



    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops pending replies from calling back into a destroyed activity.
        historyRequest?.dispose()
        pauseHistoryRequest?.dispose()
        cmdStart?.dispose()
        resumeHistoryRequest?.dispose()
    }
}
