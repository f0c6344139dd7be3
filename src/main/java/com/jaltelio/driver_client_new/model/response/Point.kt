/*
 * Nullable string latitude and longitude, made Parcelable by @Parcelize for passing in bundles.
 */
package com.jaltelio.driver_client_new.model.response

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Point(
    val lat: String?,
    val lng: String?
):Parcelable
