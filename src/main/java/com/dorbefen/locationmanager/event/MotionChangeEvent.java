package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * Reports a change in motion state, tied to a location.
 */
public class MotionChangeEvent {

    public Boolean moving;
    public TSLocation location;
    public JSONObject json;

    public MotionChangeEvent(TSLocation location) {
        this.location = location;
    }
    public TSLocation getLocation() {
        return location;
    }
    /**
     * Reads the moving flag from the stored location, not from the public moving field.
     */
    public Boolean isMoving() {
        return location.getIsMoving();
    }
}
