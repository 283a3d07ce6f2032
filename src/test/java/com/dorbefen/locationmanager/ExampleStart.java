package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of a start, with Robolectric as Android: start BackgroundGeolocationService with
 * an Intent and print what it posts. Run it with: mvn -q test -Dtest=ExampleStart
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
    @Subscribe
    public void onStarted(StartedEvent event) {
        System.out.println("StartedEvent: started=" + event.started);
    }

    @Subscribe
    public void onSettingsFailure(SettingsFailureEvent event) {
        System.out.println("SettingsFailureEvent: action='" + event.action + "' description='" + event.description + "'");
    }

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // Register before the service starts so the subscribers above receive what it posts during
        // startCommand. Unregister afterwards so the default bus keeps no reference to this test.
        EventBus.getDefault().register(this);
        ServiceController<BackgroundGeolocationService> service = Robolectric.buildService(
                BackgroundGeolocationService.class, new Intent(context, BackgroundGeolocationService.class));
        // create() runs onCreate, then startCommand(0, 1) delivers the Intent with no flags and
        // start id 1.
        service.create().startCommand(0, 1);
        // Shows whether the service called stopSelf during that single start.
        System.out.println("BackgroundGeolocationService stopped itself: " + shadowOf(service.get()).isStoppedBySelf());
        EventBus.getDefault().unregister(this);
    }
}
