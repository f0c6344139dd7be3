/*
 * Declares the Retrofit endpoints a driver uses for vehicle binding, task execution and history,
 * messages, feedback, mileage and cost totals. Most task calls insert the caller's enterpriseId
 * into the path, and the @Body requests are serialized by the converter installed on the Retrofit
 * instance. Several POSTs carry all their data in the query string and send no body. Retrofit
 * leaves a null @Query or @Field argument out of the request, so nullable parameters are simply
 * omitted.
 */
package com.jaltelio.driver_client_new.net

import com.jaltelio.driver_client_new.model.request.QueryTaskListBody
import com.jaltelio.driver_client_new.model.request.UpdateTaskBody
import com.jaltelio.driver_client_new.model.response.BindVehInfoModel
import com.jaltelio.driver_client_new.model.response.ChannelModel
import com.jaltelio.driver_client_new.model.response.CheckResultModel
import com.jaltelio.driver_client_new.model.response.CostNumModel
import com.jaltelio.driver_client_new.model.response.InfoModel
import com.jaltelio.driver_client_new.model.response.MessageCountModel
import com.jaltelio.driver_client_new.model.response.MessageModel
import com.jaltelio.driver_client_new.model.response.MilesModel
import com.jaltelio.driver_client_new.model.response.ResultModel
import com.jaltelio.driver_client_new.model.response.RouteContentModel
import com.jaltelio.driver_client_new.model.response.ScanResultModel
import com.jaltelio.driver_client_new.model.response.TaskInfoModel
import com.jaltelio.driver_client_new.model.response.TaskListModel
import com.jaltelio.driver_client_new.model.response.TaskSubInfoModel
import com.jaltelio.driver_client_new.model.response.TaskTimeNodeModel
import com.jaltelio.driver_client_new.model.response.TotalCostModel

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiOrderHelper {

    //获取绑定车辆信息
    @GET("/authority/bind/vehicle")
    fun getVehInfo(@Query("operId") operId: Int): Observable<BindVehInfoModel>

    //扫码获取车辆信息
    @POST("/authority/bind/detail")
    fun getVehInfoByCode(@Query("url") url: String?): Observable<ScanResultModel>

    //绑定/解绑 车辆
    @POST("/authority/bind/bindVehicle")
    fun bindUnbindVeh(@Query("operId") operId: Int, @Query("state") state: Int
                      , @Query("type") type: Int, @Query("vehicleId") vehicleId: String): Observable<ResultModel>

    //切换绑定车辆
    @POST("/authority/bind/state")
    fun changeDiverState(@Query("remark") remark: String?, @Query("state") state: Int, @Query("vehicleId") vehicleId: Int):
            Observable<ResultModel>

    //司机入驻/更换 状态信息
    @GET("/authority/bind/vehicle")
    fun getDiverInfo(@Query("operId") operId: Int): Observable<InfoModel>

    //司机个人信息
    @GET("/authority/staff/current")
    fun getAccountInfo(): Observable<InfoModel>


    //获取消息列表
    @GET("/notify/message/page")
    fun getMessages(@Query("limit") limit: Int, @Query("page") page: Int): Observable<MessageModel>

    //获取总里程和次数
    @GET("/orderform/app/order/{enterpriseId}/getTotalMileageAndTimes")
    fun getTotalMileageAndTimes(@Path("enterpriseId") enterpriseId: Int, @Query("taskNo") taskNo: String): Observable<TotalCostModel>

    //获取每个子任务信息
    @POST("/orderform/app/orderState/{enterpriseId}/getRecordList")
    fun getTaskRecords(@Path("enterpriseId") enterpriseId: Int, @Query("taskNo") taskNo: String,
                       @Query("type") taskType: Int = 1): Observable<TaskTimeNodeModel>

    //获取当前执行任务信息
    @GET("/orderform/app/orderState/{enterpriseId}/getRecordInfo")
    fun getTaskSubInfo(@Path("enterpriseId") enterpriseId: Int, @Query("taskNo") taskNo: String,
                       @Query("orderNo") orderNo: String, @Query("state") state: String): Observable<TaskSubInfoModel>

    //获取任务详情
    @GET("/orderform/app/order/task/{enterpriseId}/getInfo")
    fun getTaskInfo(@Path("enterpriseId") enterpriseId: Int, @Query("taskNo") taskNo: String, @Query("vehicleId") vehicleId: String?):
            Observable<TaskInfoModel>

    //更新任务执行状态
    @POST("/orderform/app/order/{enterpriseId}/updateState")
    fun updateState(@Path("enterpriseId") enterpriseId: Int, @Body body: UpdateTaskBody): Observable<ResultModel>

    //获取设备通道名称
    @GET("/mapMonitor/vehicle/getChannelNames")
    fun getChannelNamesFromDeviceNo(@Query("deviceNo") deviceNo: String): Observable<ChannelModel>

    //任务记录list
    @POST("/orderform/app/order/task/{enterpriseId}/getPages")
    fun getTaskRecord(@Path("enterpriseId") enterpriseId: Int, @Body body: QueryTaskListBody): Observable<TaskListModel>

    //获取路线详情
    @POST("/dispatch/wsVehicleRoute/{enterpriseId}/detailVehicleRoute")
    fun getRouteContent(@Path("enterpriseId") enterpriseId: Int, @Query("id") id: String, @Query("type") type: String?): Observable<RouteContentModel>

    /**
     * project defaults to "2", but type follows it with no default, so a Kotlin caller keeping the
     * default must name the argument, e.g. feedback(text, null, type = "1"). A null imgUrl is left
     * out of the form, while content and type are always sent.
     */
    @FormUrlEncoded
    @POST("/notify/enterpriseFeedback/save")
    fun feedback(@Field("content") content: String, @Field("imgUrl") imgUrl: String?, @Field("project") project: String = "2",
                 @Field("type") type: String): Observable<ResultModel>

    /**
     * The start and end times go out as the exact strings given, only URL-encoded. No date
     * formatting happens here, so the caller chooses the format.
     */
    @GET("/mapMonitor/vehicleMile/list")
    fun getMileList(@Query("deviceNo") deviceNo: String, @Query("startTime") startTime: String,
                    @Query("endTime") endTime: String): Observable<MilesModel>

    /**
     * Unlike the other calls, operId is a String here; it is sent with monthTime in the query
     * string, and enterpriseId fills the path.
     */
    @GET("/orderform/app/order/task/{enterpriseId}/getTotalCostNum")
    fun getTaskTotalCost(@Path("enterpriseId") enterpriseId: Int, @Query("monthTime") monthTime: String
                         , @Query("operId") operId: String): Observable<CostNumModel>


    /**
     * A POST with no body; the message id travels in the query string.
     */
    @POST("/notify/message/updateStatus")
    fun updateMessageStatus(@Query("id") id: String): Observable<ResultModel>

    /**
     * Takes no parameters; the response is parsed into MessageCountModel.
     */
    @GET("/notify/notice/getMsgUnreadCount")
    fun getMsgUnreadCount(): Observable<MessageCountModel>

    /**
     * Sends an empty POST with no parameters, unlike updateMessageStatus, which targets one id.
     */
    @POST("/notify/message/updateAllStatus")
    fun updateAllMessageStatus(): Observable<ResultModel>


    /**
     * Another POST that sends only query parameters. A null state is left out of the URL, so the
     * request then carries just operId.
     */
    @POST("/orderform/app/order/task/{enterpriseId}/getList")
    fun getTaskList(@Path("enterpriseId") enterpriseId: Int, @Query("operId") operId: Int
                    , @Query("state") state: String?): Observable<TaskListModel>

    /**
     * Both taskNo and deviceNo are nullable, and each is dropped from the query when null. A call
     * with both null sends no query string at all.
     */
    @GET("/orderform/app/order/{enterpriseId}/checkPosition")
    fun checkPosition(@Path("enterpriseId") enterpriseId: Int,
                      @Query("taskNo") taskNo: String?,
                      @Query("deviceNo") deviceNo: String?): Observable<CheckResultModel>

}
