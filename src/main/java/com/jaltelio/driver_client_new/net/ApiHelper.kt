/*
 * Declares the Retrofit endpoints for monitored-area vehicles and tracks, ADAS alarms and
 * attachments, repair records, vehicle alarm records and the app version check. Retrofit builds
 * the implementation at runtime, and each method returns an RxJava Observable that sends its
 * request only when subscribed. Map-based calls send every entry of the caller's HashMap as a form
 * field, so the caller decides which keys go out.
 */
package com.jaltelio.driver_client_new.net

import com.jaltelio.driver_client_new.model.CommonModel
import com.jaltelio.driver_client_new.model.response.AdasModel
import com.jaltelio.driver_client_new.model.response.AlarmFileModel
import com.jaltelio.driver_client_new.model.response.AlarmTypeModel
import com.jaltelio.driver_client_new.model.response.NetVersionModel
import com.jaltelio.driver_client_new.model.response.RepairListModel
import com.jaltelio.driver_client_new.model.response.TrackModel
import com.jaltelio.driver_client_new.model.response.VehInfoModel
import com.jaltelio.driver_client_new.model.response.VehListModel
import com.jaltelio.driver_client_new.model.response.VehicleAlarmModel

import io.reactivex.Observable

import java.util.HashMap

import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * All paths start with a slash, so Retrofit resolves them against the host root of the base URL
 * and drops any path the base URL carries.
 */
interface ApiHelper {

    //重点区域数据
    @POST("/specificAreaData/vehicleTrack")
    @FormUrlEncoded
    fun getTrack(@FieldMap map: HashMap<String, String>): Observable<TrackModel>

    //重点区域车辆
    @POST("/specificAreaData/monitorVehicleInfo")
    fun getVehicle(): Observable<VehListModel>

    /**
     * A GET with no parameters, unlike the form-encoded POSTs around it.
     */
    @GET("/adas/alarmType")
    fun getAlarmType(): Observable<AlarmTypeModel>

    //ADAS相关
    @POST("/adas/alarmHis")
    @FormUrlEncoded
    fun getAdasAlarmList(@FieldMap map: HashMap<String, String>): Observable<AdasModel>

    //ADAS报警信息--查阅附件
    @POST("/adas/lookOver")
    @FormUrlEncoded
    fun getAdasAlarmFile(@Field("alarmNumStr") alarmNumStr: String): Observable<AlarmFileModel>

    //获取车辆信息
    @POST("/specificAreaData/info")
    @FormUrlEncoded
    fun getVehicleInfo(@Field("deviceNo") deviceNo: String?): Observable<VehInfoModel>

    @POST("/specificAreaData/info")
    fun getVehicleInfo(): Observable<VehInfoModel>

    /**
     * limit is sent as pageSize and page as pageNumber in the query string; getVehicleAlarmRecord
     * uses the same names as form fields instead.
     */
    @GET("/equipmentMaintenance/page")
    fun getRepairList(@Query("pageSize") limit: Int, @Query("pageNumber") page: Int): Observable<RepairListModel>

    //上传维修信息
    @POST("/equipmentMaintenance/save")
    @FormUrlEncoded
    fun uploadRepairInfo(@FieldMap map: HashMap<String, String>): Observable<CommonModel>

    //监控信息
    @FormUrlEncoded
    @POST("/listAlarmVehicle/page")
    fun getVehicleAlarmRecord(
        @Field("pageSize") pageSize: Int, @Field("pageNumber") pageNumber: Int
        , @Field("plateNo") plateNo: String?, @Field("type") type: String?
    ): Observable<VehicleAlarmModel>

    //查询网络最新版本
    @POST("/appUpdate/getAndroidVersion")
    fun getNetVersion(): Observable<NetVersionModel>
}
