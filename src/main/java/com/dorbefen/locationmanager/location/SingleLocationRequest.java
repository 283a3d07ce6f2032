package com.dorbefen.locationmanager.location;

import android.location.Location;
import android.location.LocationListener;

import com.dorbefen.locationmanager.adapter.TSCallback;

/**
 * One single-fix request of TSLocationManager, which it hears its fix through.
 */
public class SingleLocationRequest implements LocationListener {
    public final int id;
    public final int type;
    public final TSCallback callback;
    private final TSLocationManager manager;

    /**
     * Package-private, so only TSLocationManager creates these. The request is itself the
     * listener, so removeUpdates(request) cancels it before its fix arrives.
     */
    SingleLocationRequest(TSLocationManager manager, int id, int type, TSCallback callback) {
        this.manager = manager;
        this.id = id;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onLocationChanged(Location location) {
        manager.onSingleLocation(this, location);
    }
}
