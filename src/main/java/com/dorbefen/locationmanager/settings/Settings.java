package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.tslocationmanager.BuildInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration of the library, kept in the app's SharedPreferences: the options an app sets
 * with setConfig, and the state that the library sets itself.
 */
public class Settings {
    /**
     * Preference keys; KEY_CONFIG holds the whole config as one JSON string.
     */
    private static final String KEY_CONFIG = "config";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_IS_MOVING = "isMoving";
    private static final String KEY_SCHEDULER_ENABLED = "schedulerEnabled";

    // DetectedActivity codes are the indexes of these names.
    private static final List<String> ACTIVITY_NAMES = Arrays.asList(
            "in_vehicle", "on_bicycle", "on_foot", "still", "unknown", "tilting", "", "walking", "running");

    /**
     * The setters below write to preferences, so load must have run before any of them.
     */
    private static SharedPreferences preferences = null;
    private static JSONObject config = new JSONObject();
    private static Set<String> changedKeys = new HashSet<String>();
    private static boolean enabled = false;
    private static boolean isMoving = false;
    private static boolean schedulerEnabled = false;

    public static synchronized void load(Context context) {
        preferences = context.getSharedPreferences(BuildInfo.LIBRARY_PACKAGE_NAME, Context.MODE_PRIVATE);
        try {
            // A stored config that does not parse falls back to an empty object, so every getter
            // returns its default.
            config = new JSONObject(preferences.getString(KEY_CONFIG, "{}"));
        } catch (JSONException e) {
            config = new JSONObject();
        }
        enabled = preferences.getBoolean(KEY_ENABLED, false);
        isMoving = preferences.getBoolean(KEY_IS_MOVING, false);
        schedulerEnabled = preferences.getBoolean(KEY_SCHEDULER_ENABLED, false);
    }

    /**
     * True only once setConfig has stored a config; load alone writes nothing.
     */
    public static boolean isValid(Context context) {
        if (preferences == null) {
            load(context);
        }
        return preferences.contains(KEY_CONFIG);
    }

    /**
     * Merges the given options into the stored configuration, persists it and posts a
     * ConfigChangeEvent; changed(key) then tells which keys it changed.
     */
    public static synchronized void setConfig(Context context, JSONObject options) throws JSONException {
        if (preferences == null) {
            load(context);
        }
        // A key counts as changed when it was absent or its text differs, so 5 and "5" compare
        // equal.
        Set<String> changed = new HashSet<String>();
        Iterator<String> keys = options.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = options.get(key);
            Object previous = config.opt(key);
            if (previous == null || !previous.toString().equals(value.toString())) {
                changed.add(key);
            }
            config.put(key, value);
        }
        // Replaced, not merged: changed() reports only the last setConfig call. Keys not in
        // options keep their stored values.
        changedKeys = changed;
        // apply() writes to disk in the background; the in-memory config is already updated.
        preferences.edit().putString(KEY_CONFIG, config.toString()).apply();
        EventBus.getDefault().post(new ConfigChangeEvent(context));
    }

    public static boolean changed(String key) {
        return changedKeys.contains(key);
    }

    public static String getUrl() { return config.optString("url", ""); }
    /**
     * Any method other than PUT, in any case, gives POST: "put" is PUT, "GET" is POST.
     */
    public static int getHttpMethod() {
        return config.optString("method", "POST").equalsIgnoreCase("PUT") ? Request.Method.PUT : Request.Method.POST;
    }
    public static boolean getAutoSync() { return config.optBoolean("autoSync", true); }
    public static boolean getBatchSync() { return config.optBoolean("batchSync", false); }
    public static int getMaxBatchSize() { return config.optInt("maxBatchSize", -1); }
    public static int getHttpTimeout() { return config.optInt("httpTimeout", 60000); }
    public static String getHttpRootProperty() { return config.optString("httpRootProperty", "location"); }
    /**
     * Null when unset, unlike getHeaders, which returns an empty object.
     */
    public static JSONObject getParams() { return config.optJSONObject("params"); }
    public static JSONObject getHeaders() {
        JSONObject headers = config.optJSONObject("headers");
        return (headers != null) ? headers : new JSONObject();
    }
    public static String getLocationsOrderDirection() { return config.optString("locationsOrderDirection", "ASC"); }
    public static int getMaxRecordsToPersist() { return config.optInt("maxRecordsToPersist", -1); }

    public static long getStopTimeout() { return config.optLong("stopTimeout", 5); }
    public static float getStationaryRadius() { return (float) config.optDouble("stationaryRadius", 25); }
    public static int getStopAfterElapsedMinutes() { return config.optInt("stopAfterElapsedMinutes", 0); }
    public static boolean getStopOnStationary() { return config.optBoolean("stopOnStationary", false); }
    public static boolean getStopOnTerminate() { return config.optBoolean("stopOnTerminate", true); }
    public static int getHeartbeatInterval() { return config.optInt("heartbeatInterval", -1); }
    public static int getMinimumActivityRecognitionConfidence() { return config.optInt("minimumActivityRecognitionConfidence", 75); }
    public static boolean getDisableStopDetection() { return config.optBoolean("disableStopDetection", false); }
    public static boolean getDebug() { return config.optBoolean("debug", false); }

    /**
     * The DetectedActivity codes of the comma-separated activity names in triggerActivities.
     */
    public static List<Integer> getTriggerActivities() {
        List<Integer> codes = new ArrayList<Integer>();
        // Names are trimmed and unknown ones dropped; order and repeats are kept. The default
        // gives codes 0, 1, 2, 8, 7.
        for (String name : config.optString("triggerActivities", "in_vehicle, on_bicycle, on_foot, running, walking").split(",")) {
            int code = ACTIVITY_NAMES.indexOf(name.trim());
            if (code >= 0) {
                codes.add(code);
            }
        }
        return codes;
    }

    public static boolean getForegroundService() { return config.optBoolean("foregroundService", false); }
    public static String getNotificationTitle() { return config.optString("notificationTitle", ""); }
    public static String getNotificationText() { return config.optString("notificationText", ""); }
    public static String getNotificationColor() { return config.optString("notificationColor", ""); }
    public static String getNotificationSmallIcon() { return config.optString("notificationSmallIcon", ""); }
    public static String getNotificationLargeIcon() { return config.optString("notificationLargeIcon", ""); }
    public static int getNotificationPriority() { return config.optInt("notificationPriority", 0); }

    public static JSONArray getSchedule() {
        JSONArray schedule = config.optJSONArray("schedule");
        return (schedule != null) ? schedule : new JSONArray();
    }

    public static Boolean getEnabled() { return enabled; }
    /**
     * A null value throws on unboxing. The field changes at once and the preference is written in
     * the background.
     */
    public static void setEnabled(Boolean value) {
        enabled = value;
        preferences.edit().putBoolean(KEY_ENABLED, value).apply();
    }
    public static Boolean getIsMoving() { return isMoving; }
    public static void setIsMoving(Boolean value) {
        isMoving = value;
        preferences.edit().putBoolean(KEY_IS_MOVING, value).apply();
    }
    public static boolean getSchedulerEnabled() { return schedulerEnabled; }
    public static void setSchedulerEnabled(boolean value) {
        schedulerEnabled = value;
        preferences.edit().putBoolean(KEY_SCHEDULER_ENABLED, value).apply();
    }
}
