/*
 * Enum with the single constant UPDATE, so it carries no variant data.
 */
package com.jaltelio.driver_client_new.model.event

enum class OnChangeConfirm {
    UPDATE
}
