package com.jaltelio.driver_client_new.model.event

/**
 * Has no fields, so every instance is interchangeable; only the type matters.
 */
class UploadRepairInfoEvent {
}
