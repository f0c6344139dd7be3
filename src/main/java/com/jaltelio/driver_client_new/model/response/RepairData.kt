/*
 * Groups a list of repair records with a separately supplied integer total.
 */
package com.jaltelio.driver_client_new.model.response

data class RepairData(
    val records: List<RepairRecord>,
    val total: Int
)
