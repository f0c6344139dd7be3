/*
 * Empty class with no fields or members; only its type carries meaning.
 */
package com.jaltelio.driver_client_new.model.event

class NeedUpdateUnReadMessageEvent {
}
