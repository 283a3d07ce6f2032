package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.logger.TSLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location fix as the library records it: with a uuid, an ISO-8601 UTC timestamp, whether the
 * device was moving and the event that asked for it.
 */
public class TSLocation extends Location {
    /**
     * A fresh random uuid per object, so two TSLocations made from the same fix have different
     * uuids.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final String timestamp;
    private final boolean isMoving;
    private final String event;

    public TSLocation(Location location, boolean isMoving, String event) {
        super(location);
        // Locale.US keeps the digits ASCII on any device. Example: getTime() of 0 gives
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timestamp = format.format(new Date(location.getTime()));
        this.isMoving = isMoving;
        this.event = event;
    }

    public boolean getIsMoving() { return isMoving; }
    public String getUUID() { return uuid; }
    public String getTimestamp() { return timestamp; }

    public JSONObject renderJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", getLatitude());
            coords.put("longitude", getLongitude());
            coords.put("accuracy", getAccuracy());
            coords.put("speed", getSpeed());
            coords.put("heading", getBearing());
            coords.put("altitude", getAltitude());
            json.put("coords", coords);
            json.put("timestamp", timestamp);
            json.put("uuid", uuid);
            json.put("is_moving", isMoving);
            // A null event removes the key, so the JSON then has no event field at all.
            json.put("event", event);
        } catch (JSONException e) {
            // On failure the partly filled object is still returned.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }
}
