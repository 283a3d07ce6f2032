package com.dorbefen.locationmanager.geofence;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Geofence monitoring. This library holds no geofences, so starting it only says so.
 */
public class TSGeofenceManager {
    /**
     * Only logs, at debug level with an info prefix; nothing is monitored.
     */
    public void start() {
        TSLog.logger.debug(TSLog.info("Geofence manager started: no geofences"));
    }
}
