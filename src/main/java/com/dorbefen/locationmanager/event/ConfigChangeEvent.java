/*
 * Event object that carries the Android Context passed in when it is created, for handlers that
 * react to a configuration change.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

public class ConfigChangeEvent {

    private Context context;
    public ConfigChangeEvent(Context context) {
        this.context = context;
    }

    public Context getContext() { return context; }
}
