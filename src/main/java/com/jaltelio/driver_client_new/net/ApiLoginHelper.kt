/*
 * Declares the Retrofit calls for login, password change and file upload, each returning an
 * Observable that sends its request when subscribed. Login and password change post the caller's
 * map as form fields.
 */
package com.jaltelio.driver_client_new.net

import com.jaltelio.driver_client_new.model.CommonModel
import com.jaltelio.driver_client_new.model.LoginModel
import com.jaltelio.driver_client_new.model.response.UploadImageModel

import io.reactivex.Observable

import java.util.HashMap

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiLoginHelper {
    @POST("/login")
    @FormUrlEncoded
    fun login(@FieldMap map: HashMap<String, String>): Observable<LoginModel>

    @POST("/editPwd")
    @FormUrlEncoded
    fun modPassword(@FieldMap map: HashMap<String, String>): Observable<CommonModel>


    /**
     * The caller builds the whole MultipartBody, and Retrofit sends it unchanged with its
     * multipart content type.
     */
    @POST("/upload")
    fun upLoadFile(@Body multipartBody: MultipartBody): Observable<UploadImageModel>

}
