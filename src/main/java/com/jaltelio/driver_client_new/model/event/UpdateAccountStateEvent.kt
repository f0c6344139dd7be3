/*
 * Declares no state or behaviour; any meaning comes from its type alone.
 */
package com.jaltelio.driver_client_new.model.event

class UpdateAccountStateEvent {
}
