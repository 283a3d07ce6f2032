package com.dorbefen.locationmanager.event;

/**
 * Carries no data; LocationService posts it for the stop-timeout alarm.
 */
public class StopTimeoutEvent {
}
