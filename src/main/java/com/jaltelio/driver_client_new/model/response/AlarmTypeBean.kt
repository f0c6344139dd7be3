/*
 * Pairs a name and type string with an integer tag, all reassignable.
 */
package com.jaltelio.driver_client_new.model.response

data class AlarmTypeBean(
    var name: String,
    var type: String,
    var tag: Int
)
