package com.dorbefen.locationmanager.event;

/**
 * Carries a SecurityException together with an integer code that labels it.
 */
public class SecurityExceptionEvent {
    public SecurityException exception;
    public Integer code;
    public SecurityExceptionEvent(SecurityException exception, Integer code) {
        this.code = code;
        this.exception = exception;
    }
}
