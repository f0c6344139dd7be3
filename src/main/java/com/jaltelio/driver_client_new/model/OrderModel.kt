/*
 * Data class holding only an id string; equality compares id alone.
 */
package com.jaltelio.driver_client_new.model

data class OrderModel(
    val id: String
)
