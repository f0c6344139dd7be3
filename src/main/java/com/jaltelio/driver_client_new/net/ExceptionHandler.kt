/*
 * Maps a response code to an error message: the listed codes get one fixed notice, and any other
 * code returns msg unchanged.
 */
package com.jaltelio.driver_client_new.net

import com.jaltelio.driver_client_new.utils.DataServer

class ExceptionHandler {
    companion object {
        fun handleException(code: Int, msg: String): String {
            return when (code) {
                400, 400000, 400001, 400102, 400103, 400104 -> DataServer.ERROR_MESSAGE
                else -> msg
            }
        }
    }
}
