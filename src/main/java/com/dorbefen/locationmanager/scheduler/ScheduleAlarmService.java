/*
 * Handles schedule alarm intents: reads the requested enabled state, loads Settings and stops
 * early when the scheduler is off. Otherwise it stores the state, books the next alarm from the
 * current time, and starts or stops BackgroundGeolocationService to match. Finally it posts a
 * ScheduleEvent on the default EventBus. Settings.load must run before any Settings getter.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ScheduleAlarmService extends IntentService {

    static public String TAG = ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""));

    public ScheduleAlarmService() {

        super(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra defaults to false, which leads to the stop branch.
        Boolean enabled = intent.getBooleanExtra(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")), false);

        BackgroundGeolocation.getInstance(getApplicationContext(), intent);
        // Load up our Settings singleton.
        Settings.load(getApplicationContext());

        if (!Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))));
            stopSelf();
            return;
        }
        TSLog.logger.info(TSLog.header(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) + enabled));

        // Apply the "enabled" property.
        Settings.setEnabled(enabled);

        // Schedule next alarm, passing current enabled state
        TSScheduleManager.getInstance().scheduleNext(getApplicationContext(), Calendar.getInstance(Locale.US), Settings.getEnabled());

        // Now enable or disable the BackgroundGeolocationService as Schedule requires.
        Intent serviceIntent = new Intent(this, BackgroundGeolocationService.class);
        // Start is skipped while the service already runs, so an alarm never starts it twice.
        if (enabled) {
            if (!BackgroundGeolocationService.isRunning()) {
                this.startService(serviceIntent);
            }
        } else {
            // The stored moving flag is cleared together with stopping the service.
            Settings.setIsMoving(false);

            this.stopService(serviceIntent);
        }
        // Post the schedule event.
        EventBus.getDefault().post(new ScheduleEvent(enabled));
    }
}
