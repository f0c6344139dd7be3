/*
 * Parcelable response envelope that wraps one InfoData with a status code and message.
 */
package com.jaltelio.driver_client_new.model.response

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class InfoModel(val code:Int,val data:InfoData,val message:String):Parcelable
