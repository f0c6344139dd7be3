/*
 * Account details from login: token, identity and enterprise fields, coordinates stored as
 * strings, and two nullable business numbers.
 */
package com.jaltelio.driver_client_new.model

data class LoginData(
    val alias: String,
    val businessNo: String?,
    val code: String,
    val districtFullSpell: String,
    val enable: Int,
    val enterpriseId: Int,
    val enterpriseType: Int,
    val isSaler: Boolean,
    val lat: String,
    val lng: String,
    val loginName: String,
    val nickname: String,
    val siteBusinessNo: String?,
    val token: String,
    val zzCenterLat: String,
    val zzCenterLng: String
)
