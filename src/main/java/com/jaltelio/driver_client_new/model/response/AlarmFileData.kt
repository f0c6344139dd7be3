/*
 * Describes one alarm file by an integer type and a lookUri that may be null, so callers must
 * check it before use.
 */
package com.jaltelio.driver_client_new.model.response

data class AlarmFileData(
    val lookUri: String?,
    val type: Int
)
