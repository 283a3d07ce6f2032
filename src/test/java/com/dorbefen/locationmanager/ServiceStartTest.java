package com.dorbefen.locationmanager;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    private final List<Object> posted = new ArrayList<>();

    @Subscribe public void on(StartedEvent e) { posted.add(e); }
    @Subscribe public void on(SettingsFailureEvent e) { posted.add(e); }

    @Test
    public void refusedStart() {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("package " + context.getPackageName());
        EventBus.getDefault().register(this);
        ServiceController<BackgroundGeolocationService> controller = Robolectric.buildService(BackgroundGeolocationService.class, new Intent(context, BackgroundGeolocationService.class));
        controller.create().startCommand(0, 1);
        System.out.println(posted);
        System.out.println("stopped " + shadowOf(controller.get()).isStoppedBySelf());
    }
}
