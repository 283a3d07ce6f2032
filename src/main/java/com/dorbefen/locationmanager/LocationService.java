package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the alarms of BackgroundGeolocationService and hands them on as events.
 */
public class LocationService extends IntentService {
    public static final String ACTION_STOP_TIMEOUT = "stopTimeout";
    public static final String ACTION_HEARTBEAT = "heartbeat";

    public LocationService() {
        super("LocationService");
    }

    /**
     * Runs on the IntentService worker thread. A null or unknown action posts nothing; the
     * constants must match the actions the alarms were created with.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_STOP_TIMEOUT.equals(action)) {
            EventBus.getDefault().post(new StopTimeoutEvent());
        } else if (ACTION_HEARTBEAT.equals(action)) {
            EventBus.getDefault().post(new HeartbeatEvent());
        }
    }
}
