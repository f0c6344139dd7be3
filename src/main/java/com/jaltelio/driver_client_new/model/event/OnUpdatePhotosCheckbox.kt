/*
 * Single-constant enum; UPDATE is its only value and carries no data.
 */
package com.jaltelio.driver_client_new.model.event

enum class OnUpdatePhotosCheckbox {
    UPDATE
}
