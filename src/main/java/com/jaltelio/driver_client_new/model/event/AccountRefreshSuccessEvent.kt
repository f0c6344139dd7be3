/*
 * Empty class with no fields; its type alone conveys the signal.
 */
package com.jaltelio.driver_client_new.model.event

class AccountRefreshSuccessEvent {
}
