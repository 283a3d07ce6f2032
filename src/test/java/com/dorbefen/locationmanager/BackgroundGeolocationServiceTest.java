package com.dorbefen.locationmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {
    /**
     * Every event posted while this test is registered, in posting order.
     */
    private final List<Object> posted = new ArrayList<>();
    private Context context;
    private BackgroundGeolocationService service;

    /**
     * Subscribes to Object, so every post lands here whatever its type.
     */
    @Subscribe public void on(Object event) { posted.add(event); }

    /**
     * Each test starts from a start command refused for want of a licence: StartedEvent false, a
     * SettingsFailureEvent, and the service stopping itself.
     */
    @Before
    public void startRefused() {
        context = Host.context();
        EventBus.getDefault().register(this);
        service = Robolectric.buildService(BackgroundGeolocationService.class, new Intent(context, BackgroundGeolocationService.class)).create().get();
        service.onStartCommand(new Intent(context, BackgroundGeolocationService.class), 0, 1);
    }

    @After
    public void unregister() {
        // The default EventBus is shared across tests, so a still-registered test object would
        // keep collecting events.
        EventBus.getDefault().unregister(this);
    }

    private <T> List<T> posted(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : posted) { if (type.isInstance(event)) { found.add(type.cast(event)); } }
        return found;
    }

    private boolean stoppedAfterwards() {
        return shadowOf(service).isStoppedBySelf();
    }

    // Tracking begins behind the refused licence, as NOTES.md says; the heartbeat stays off.
    private void startTracking(String config) throws Exception {
        Settings.setConfig(context, new JSONObject(config));
        // Clears the shadow's stopped-by-self flag so later assertions see only stops after this
        // point; the events of the refused start are cleared too.
        ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
        posted.clear();
        // Called directly rather than waiting for the Play Services client to connect.
        service.onGooglePlayServicesConnected(new GooglePlayServicesConnectedEvent());
    }

    private void simulateFix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(8.5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Location listeners were registered with the main looper, so the fix is delivered only
        // once that looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityRecognitionResult activity(int type, int confidence, long time) {
        // Time in milliseconds, with an elapsed realtime of 1.
        return new ActivityRecognitionResult(new DetectedActivity(type, confidence), time, 1);
    }

    @Test
    public void startWithoutLicenceIsRefused() {
        assertFalse(posted(StartedEvent.class).get(0).started);
        assertFalse(posted(SettingsFailureEvent.class).isEmpty());
        assertTrue(stoppedAfterwards());
    }

    @Test
    public void trackingStartsAndTakesAMotionChangeFix() throws Exception {
        startTracking("{\"stopOnTerminate\": false}");
        assertTrue(posted(StartedEvent.class).get(0).started);
        assertTrue(Settings.getEnabled());

        simulateFix(47.25);
        MotionChangeEvent motionChange = posted(MotionChangeEvent.class).get(0);
        assertEquals(47.25, motionChange.getLocation().getLatitude(), 0);
        assertFalse(motionChange.isMoving());
        assertFalse(stoppedAfterwards());
    }

    @Test
    public void stationaryChangePaceTaskCallsBackWithItsFix() throws Exception {
        startTracking("{\"stopOnTerminate\": false}");
        final List<Object> results = new ArrayList<>();
        service.onChangePaceTask(new BackgroundGeolocation.ChangePaceTask(false, new TSCallback() {
            @Override public void success(Object response) { results.add(response); }
            @Override public void error(Object error) { fail("error " + error); }
        }));
        simulateFix(46.5);

        TSLocation location = (TSLocation) results.get(0);
        assertEquals(46.5, location.getLatitude(), 0);
        assertFalse(location.getIsMoving());
        assertEquals(location.getUUID(), location.renderJson().getString("uuid"));
    }

    @Test
    public void activityResultsAreIgnoredBeforeSettingsAndBelowTheConfidence() throws Exception {
        // This first result comes before any setConfig, so it must not stop the service.
        ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
        service.onActivityRecognitionResult(activity(DetectedActivity.IN_VEHICLE, 100, System.currentTimeMillis()));
        assertFalse(stoppedAfterwards());

        startTracking("{\"stopOnTerminate\": false}");
        // Confidence 10 is under the default minimum of 75, so the pace stays stationary.
        service.onActivityRecognitionResult(activity(DetectedActivity.ON_FOOT, 10, System.currentTimeMillis()));
        assertFalse(Settings.getIsMoving());
        assertFalse(stoppedAfterwards());
    }

    @Test
    public void activityResultStopsTheServiceAfterElapsedMinutes() throws Exception {
        startTracking("{\"stopOnTerminate\": false, \"stopAfterElapsedMinutes\": 1}");
        service.onActivityRecognitionResult(activity(DetectedActivity.STILL, 100, System.currentTimeMillis()));
        assertFalse(stoppedAfterwards());
        // 120000 ms is 2 minutes, past the configured 1, so this result stops the service.
        service.onActivityRecognitionResult(activity(DetectedActivity.STILL, 100, System.currentTimeMillis() + 120000));
        assertTrue(stoppedAfterwards());
    }

    @Test
    public void activityResultStopsTheServiceOnceTheAppsActivityIsGone() throws Exception {
        startTracking("{\"stopOnTerminate\": true}");
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context, null);
        // Creating an Activity sets the flag through the lifecycle callbacks registered on the
        // Application.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
        assertTrue(adapter.isMainActivityActive());
        service.onActivityRecognitionResult(activity(DetectedActivity.STILL, 100, System.currentTimeMillis()));
        assertFalse(stoppedAfterwards());

        activity.destroy();
        assertFalse(adapter.isMainActivityActive());
        assertEquals(1, posted(BackgroundGeolocation.ActivityDestroyed.class).size());
        // With stopOnTerminate true, a result stops the service only once no Activity is active.
        service.onActivityRecognitionResult(activity(DetectedActivity.STILL, 100, System.currentTimeMillis()));
        assertTrue(stoppedAfterwards());
    }

    @Test
    public void androidsReportsArePostedAsEvents() {
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posted(LocationProviderChangeEvent.class).size());

        // The extra that hasResult and extractResult read.
        Intent recognized = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", activity(DetectedActivity.WALKING, 90, 1));
        Robolectric.buildIntentService(ActivityRecognitionService.class, recognized).handleIntent();
        assertEquals(DetectedActivity.WALKING, posted(ActivityRecognitionResult.class).get(0).getMostProbableActivity().getType());

        // One intent per action, each handled once, so exactly one event of each kind is expected.
        Robolectric.buildIntentService(LocationService.class, new Intent(LocationService.ACTION_STOP_TIMEOUT)).handleIntent();
        Robolectric.buildIntentService(LocationService.class, new Intent(LocationService.ACTION_HEARTBEAT)).handleIntent();
        assertEquals(1, posted(StopTimeoutEvent.class).size());
        assertEquals(1, posted(HeartbeatEvent.class).size());
    }
}
