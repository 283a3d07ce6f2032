package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.*;

import android.content.Context;

import com.android.volley.Request;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.Host;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final List<ConfigChangeEvent> posted = new ArrayList<>();

    @Subscribe public void on(ConfigChangeEvent event) { posted.add(event); }

    @Test
    public void applyingAConfigurationRecordsItsChangesAndKeepsIt() throws Exception {
        Context context = Host.context();
        // A fresh configuration is not valid, uses POST, and triggers on these five activities.
        assertFalse(Settings.isValid(context));
        assertEquals(Request.Method.POST, Settings.getHttpMethod());
        assertEquals(Arrays.asList(DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT,
                DetectedActivity.RUNNING, DetectedActivity.WALKING), Settings.getTriggerActivities());

        EventBus.getDefault().register(this);
        // Each setConfig posts one ConfigChangeEvent carrying the context passed in.
        Settings.setConfig(context, new JSONObject("{\"url\": \"http://localhost/locations\", \"method\": \"put\", \"triggerActivities\": \"walking,on_bicycle\"}"));
        Settings.setConfig(context, new JSONObject("{\"url\": \"http://localhost/locations\", \"debug\": true}"));
        EventBus.getDefault().unregister(this);

        assertEquals(2, posted.size());
        assertSame(context, posted.get(1).getContext());
        // changed() reflects only the last setConfig. debug was new there, url kept its value, and
        // method was not given.
        assertTrue(Settings.changed("debug"));
        assertFalse(Settings.changed("url"));
        assertFalse(Settings.changed("method"));

        // load reads back the kept configuration, which still holds method and triggerActivities
        // from the first call. "put" maps to Request.Method.PUT, and triggerActivities keeps the
        // order given.
        Settings.load(context);
        assertTrue(Settings.isValid(context));
        assertEquals("http://localhost/locations", Settings.getUrl());
        assertTrue(Settings.getDebug());
        assertEquals(Request.Method.PUT, Settings.getHttpMethod());
        assertEquals(Arrays.asList(DetectedActivity.WALKING, DetectedActivity.ON_BICYCLE), Settings.getTriggerActivities());
    }
}
