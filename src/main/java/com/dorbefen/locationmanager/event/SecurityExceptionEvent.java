package com.dorbefen.locationmanager.event;

public class SecurityExceptionEvent {
    public SecurityException exception;
    public Integer code;
    public SecurityExceptionEvent(SecurityException e, Integer c) {
        this.code = c;
        this.exception = e;
    }
}
