package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

/**
 * Takes location fixes from the platform LocationManager: single fixes on request, and continuous
 * updates while the device moves.
 */
public class TSLocationManager {
    public static final int TYPE_MOTION_CHANGE = 1;
    public static final int LOCATION_ERROR_DENIED = 1;
    private static final String PROVIDER = LocationManager.GPS_PROVIDER;
    /**
     * Milliseconds between continuous GPS updates, with a minimum distance of 0 metres: at most
     * one fix a second.
     */
    private static final long UPDATE_INTERVAL = 1000;

    private LocationManager locationManager;
    private int lastRequestId = 0;
    private TSLocation lastGoodLocation = null;

    /**
     * Continuous fixes are recorded as moving with no event, and posted as a Play Services
     * LocationResult of the raw Location, not of the TSLocation.
     */
    private LocationListener updatesListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastGoodLocation = new TSLocation(location, true, null);
            EventBus.getDefault().post(LocationResult.create(Collections.singletonList(location)));
        }
    };

    public TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public SingleLocationRequest getMotionChangePosition(TSCallback callback) {
        return requestSingleLocation(TYPE_MOTION_CHANGE, callback);
    }

    public SingleLocationRequest getCurrentPosition(int type) {
        return requestSingleLocation(type, null);
    }

    /**
     * Ids start at 1 and rise by one per request. On SecurityException the request is still
     * returned though never registered, and its callback, if any, gets the error.
     */
    private synchronized SingleLocationRequest requestSingleLocation(int type, TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(this, ++lastRequestId, type, callback);
        try {
            // The fix is delivered on the main looper.
            locationManager.requestSingleUpdate(PROVIDER, request, Looper.getMainLooper());
        } catch (SecurityException e) {
            EventBus.getDefault().post(new SecurityExceptionEvent(e, LOCATION_ERROR_DENIED));
            if (callback != null) { callback.error(e.getMessage()); }
        }
        return request;
    }

    public void cancelRequest(SingleLocationRequest request) {
        locationManager.removeUpdates(request);
    }

    /**
     * A motion-change request must carry a non-null callback; getMotionChangePosition supplies
     * one, getCurrentPosition passes null.
     */
    void onSingleLocation(SingleLocationRequest request, Location location) {
        boolean motionChange = (request.type == TYPE_MOTION_CHANGE);
        TSLocation tsLocation = new TSLocation(location, Settings.getIsMoving(), motionChange ? "motionchange" : null);
        lastGoodLocation = tsLocation;
        // Order: the single result, then the motion change, then the callback; continuous updates
        // start only while the stored state is moving.
        EventBus.getDefault().post(new SingleLocationResult(request.id, tsLocation));
        if (motionChange) {
            EventBus.getDefault().post(new MotionChangeEvent(tsLocation));
            request.callback.success(tsLocation);
            if (Settings.getIsMoving()) {
                locationManager.requestLocationUpdates(PROVIDER, UPDATE_INTERVAL, 0, updatesListener, Looper.getMainLooper());
            }
        }
    }

    public void stopUpdatingLocation() {
        locationManager.removeUpdates(updatesListener);
    }

    public TSLocation getLastGoodLocation() {
        return lastGoodLocation;
    }
}
