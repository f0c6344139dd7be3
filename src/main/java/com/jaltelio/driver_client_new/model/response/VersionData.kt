/*
 * Version payload holding an APK URL, content text, an isForce value and an integer version.
 */
package com.jaltelio.driver_client_new.model.response

data class VersionData(
    val apkUrl: String,
    val content: String,
    val isForce: Int,
    val version: Int
)
