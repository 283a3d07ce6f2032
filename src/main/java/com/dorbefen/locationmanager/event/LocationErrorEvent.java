/*
 * Error event that pairs a numeric error code with an optional message, both in public fields.
 */
package com.dorbefen.locationmanager.event;

public class LocationErrorEvent {
    public LocationErrorEvent(Integer code, String message) {
        this.errorCode = code;
        this.message = message;
    }

    /**
     * When no text is given, the message becomes an empty string rather than null.
     */
    public LocationErrorEvent(Integer code) {
        this.errorCode = code;
        this.message = "";
    }

    public Integer errorCode;
    public String message;
}
