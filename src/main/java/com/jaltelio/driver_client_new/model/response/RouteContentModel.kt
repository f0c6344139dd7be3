/*
 * Response envelope pairing a status code and message with one RouteContentData payload.
 */
package com.jaltelio.driver_client_new.model.response

data class RouteContentModel(val code: Int, val data: RouteContentData,  val message: String)
