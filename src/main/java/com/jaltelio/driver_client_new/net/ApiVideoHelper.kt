/*
 * Declares the Retrofit calls that drive device video: starting, playing, pausing and querying
 * history playback, and starting or stopping a live channel stream. The command calls return the
 * raw response as a String, while the history query is parsed into HistoryVideoModel. The device
 * number always goes into the path.
 */
package com.jaltelio.driver_client_new.net

import com.jaltelio.driver_client_new.model.HistoryVideoModel

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * These paths have no leading slash, so Retrofit appends them to the base URL's own path rather
 * than to the host root. initVideoHistory names its times beginTime and endTime, while
 * getVideoHistory sends beginTimeStr and endTimeStr.
 */
interface ApiVideoHelper {

    //发起历史视频回放
    @GET("video/avHisStart/{deviceNo}")
    fun initVideoHistory(@Path("deviceNo") deviceNo: String, @Query("beginTime") beginTimeStr: String,
                         @Query("endTime") endTimeStr: String, @Query("channelNo") channel: String): Observable<String>

    //发送播放命令
    @GET("video/avHisPlay/{deviceNo}")
    fun playVideoHistory(
        @Path("deviceNo") deviceNo: String, @Query("channelNo") channel: String
    ): Observable<String>

    //发送暂停命令 暂停时是不会关流的
    @GET("video/avHisPause/{deviceNo}")
    fun pauseVideoHistory(@Path("deviceNo") deviceNo: String, @Query("channelNo") channel: String)
            : Observable<String>

    //查询回放历史视频资源
    @GET("video/hisQuery/{deviceNo}")
    fun getVideoHistory(
        @Path("deviceNo") deviceNo: String,
        @Query("beginTimeStr") beginTimeStr: String,
        @Query("endTimeStr") endTimeStr: String,
        @Query("channelNo") channel: String
    ): Observable<HistoryVideoModel>

    //发送关流命令
    @GET("video/stop/{deviceNo}/{channel}")
    fun sendPauseCMD(@Path("deviceNo") deviceNo: String, @Path("channel") channel: String): Observable<String>

    //发送播放命令
    @GET("video/start/{deviceNo}/{channel}")
    fun sendPlayCMD(
        @Path("deviceNo") deviceNo: String, @Path("channel") channel: String
    ): Observable<String>

}
