/*
 * Fieldless class; an instance says nothing beyond the fact of its type.
 */
package com.jaltelio.driver_client_new.model.event

class UnReadMessageEvent {
}
