/*
 * Parcelable driver profile payload that carries enterprise, site and vehicle fields, with helpers
 * that turn the plate and self numbers and the numeric vehicle state into display text.
 */
package com.jaltelio.driver_client_new.model.response

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class InfoData(val bindState:Int,val buildUnit:String,val businessNo:String,val enterpriseId:Int,
					val enterpriseName:String,val iSIdPhoto:Boolean,val isDriverLicense:Boolean,val isSeniority:Boolean,
					val loginName:String,val nickname:String,val operId:Int,val phone:String,val plateNo:String,val selfNo:
					String,val gaoDeX: String?,val gaoDeY:String?,val siteAddress:String,
					val siteBusinessNo:String, val siteName:String,val qrUrl: String?, val vehicleId:Int,
					val vehicleState:Int):Parcelable{
	fun getVehNo():String{
		var vehno = ""
		// Example: plate "A1" with self "7" gives "A1 | 7", and an empty self gives "A1". Both
		// empty give a fixed label, while an empty plate alone gives " | 7".
		if (plateNo.isEmpty() && selfNo.isEmpty()) {
			vehno = "未接班"
		} else if (selfNo.isNotEmpty()) {
			vehno = "$plateNo | $selfNo"
		} else {
			vehno = plateNo
		}
		return vehno
	}

	// 0: out of service, 1: normal, anything else: empty
	fun getVehState():String{
		var state = ""
		// Unmatched codes leave the empty string.
		when (vehicleState) {
			0 -> state = "停运"
			1 -> state = "正常"
		}
		return state
	}
}
