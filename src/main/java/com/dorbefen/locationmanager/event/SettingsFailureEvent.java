package com.dorbefen.locationmanager.event;

/**
 * Holds the action that failed on a settings change and a text description of the failure.
 */
public class SettingsFailureEvent {
    public String action;
    public String description;
    public SettingsFailureEvent(String action, String description) {
        this.action = action;
        this.description = description;
    }
}
