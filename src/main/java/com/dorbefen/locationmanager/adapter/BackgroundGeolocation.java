package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.ActivityRecognitionService;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;

/**
 * The library's one instance for the app: it holds the Play Services client, the location and
 * geofence managers, and hands on what Android tells it as events.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, Application.ActivityLifecycleCallbacks {
    /**
     * Milliseconds between activity updates asked of Play Services: 10000 is 10 seconds.
     */
    private static final long ACTIVITY_UPDATE_INTERVAL = 10000;

    private static BackgroundGeolocation instance = null;
    private static SQLiteLocationDAO locationDAO = null;

    private Context context;
    private GoogleApiClient googleApiClient;
    private TSLocationManager locationManager;
    private TSGeofenceManager geofenceManager;
    private boolean mainActivityActive = false;

    /**
     * Later calls return the first instance whatever context they pass. The application context is
     * kept so the instance outlives any Activity, and the constructor casts it to Application.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A lazy singleton of its own, apart from getInstance, so the DAO can be had without building
     * the Play Services client.
     */
    public static synchronized SQLiteLocationDAO getLocationDAO(Context context) {
        if (locationDAO == null) {
            locationDAO = new SQLiteLocationDAO(context.getApplicationContext());
        }
        return locationDAO;
    }

    /**
     * Plays the tone for 500 ms on the notification stream, only while the debug option is set.
     */
    public static void debugTone(int tone) {
        if (Settings.getDebug()) {
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(tone, 500);
        }
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        // Logging and settings come first because the code below, and debugTone, read them.
        TSLog.init(context);
        Settings.load(context);

        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect() returns at once; onConnected posts GooglePlayServicesConnectedEvent once the
        // client is ready.
        googleApiClient.connect();

        locationManager = new TSLocationManager(context);
        geofenceManager = new TSGeofenceManager();

        ((Application) context).registerActivityLifecycleCallbacks(this);
        // Registered on the application context and never unregistered, so provider changes are
        // posted for as long as the process lives.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                EventBus.getDefault().post(new LocationProviderChangeEvent(manager, context));
            }
        }, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    public GoogleApiClient getGoogleApiClient() { return googleApiClient; }
    public TSLocationManager getLocationManager() { return locationManager; }
    public TSGeofenceManager getGeofenceManager() { return geofenceManager; }
    public boolean isMainActivityActive() { return mainActivityActive; }

    /**
     * Same service Intent and request code 0 each time, so removeActivityUpdates gets the
     * PendingIntent that requestActivityUpdates registered.
     */
    private PendingIntent getActivityRecognitionIntent() {
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void requestActivityUpdates() {
        // An IllegalStateException from Play Services is logged and not rethrown, so callers go on
        // without activity updates.
        try {
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, ACTIVITY_UPDATE_INTERVAL, getActivityRecognitionIntent());
        } catch (IllegalStateException e) {
            TSLog.logger.warn(TSLog.warn("Activity updates not requested: " + e.getMessage()));
        }
    }

    /**
     * Undoes what tracking started: location updates and activity updates.
     */
    public void onDestroyService() {
        // Pending single-fix requests are not cancelled here; only the continuous updates stop.
        locationManager.stopUpdatingLocation();
        try {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, getActivityRecognitionIntent());
        } catch (IllegalStateException e) {
            TSLog.logger.warn(TSLog.warn("Activity updates not removed: " + e.getMessage()));
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Posted on every connect, reconnects included.
        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        TSLog.logger.warn(TSLog.warn("Play Services connection suspended: " + cause));
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        TSLog.logger.error(TSLog.error("Play Services connection failed: " + result));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Any Activity of the app counts: the last create or destroy of any of them sets the flag.
        mainActivityActive = true;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mainActivityActive = false;
        // Posted after the flag is cleared, so subscribers already see isMainActivityActive() as
        // false.
        EventBus.getDefault().post(new ActivityDestroyed());
    }

    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    /**
     * Posted by an app on the EventBus to switch between moving and stationary.
     */
    public static class ChangePaceTask {
        private boolean isMoving;
        private TSCallback callback;

        public ChangePaceTask(boolean isMoving, TSCallback callback) {
            this.isMoving = isMoving;
            this.callback = callback;
        }

        public boolean isMoving() { return isMoving; }
        public TSCallback getCallback() { return callback; }
    }

    /**
     * Posted on the EventBus each time any Activity of the app is destroyed.
     */
    public static class ActivityDestroyed {
    }
}
