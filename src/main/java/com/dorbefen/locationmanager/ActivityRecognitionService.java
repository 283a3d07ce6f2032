package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the activity updates of Play Services and posts each result on the EventBus.
 */
public class ActivityRecognitionService extends IntentService {
    public ActivityRecognitionService() {
        super("ActivityRecognitionService");
    }

    /**
     * Intents without a recognition result are dropped. The post runs on the IntentService worker
     * thread, not the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            EventBus.getDefault().post(ActivityRecognitionResult.extractResult(intent));
        }
    }
}
