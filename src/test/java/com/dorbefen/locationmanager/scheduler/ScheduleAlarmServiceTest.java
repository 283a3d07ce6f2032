package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorbefen.locationmanager.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmServiceTest {
    @Test
    public void alarmWithTheSchedulerOffOnlyStopsItself() {
        Application application = (Application) Host.context();
        // Built through Robolectric so its shadow records stopSelf. onHandleIntent is then called
        // directly, not through a started Intent.
        ScheduleAlarmService service = Robolectric.buildIntentService(ScheduleAlarmService.class, new Intent()).create().get();
        // With the settings fresh from Host.context(), handling the alarm only stops this service.
        // It starts and stops no other service.
        service.onHandleIntent(new Intent().putExtra("", true));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(application).getNextStartedService());
        assertNull(shadowOf(application).getNextStoppedService());
    }
}
