/*
 * Carries a single type string, required at construction and reassignable later.
 */
package com.jaltelio.driver_client_new.model.event

class AlarmMessageEvent {

    var type:String


    constructor(type: String) {
        this.type = type
    }
}
