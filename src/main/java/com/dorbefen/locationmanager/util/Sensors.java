package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * The device's motion sensors.
 */
public class Sensors {
    private static Sensors instance = null;

    private SensorManager sensorManager;

    /**
     * Keeps the application context's SensorManager; later calls return the first instance.
     */
    public static synchronized Sensors getInstance(Context context) {
        if (instance == null) {
            instance = new Sensors(context.getApplicationContext());
        }
        return instance;
    }

    private Sensors(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * True only if the accelerometer, gyroscope and significant-motion sensor are all present.
     */
    public boolean hasAllActivityRecognitionSensors() {
        return (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
                && (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null)
                && (sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) != null);
    }

    /**
     * Hands on the text that the string decoders return, unchanged.
     */
    public static String decode(String text) {
        // Returns its argument as it is; null stays null.
        return text;
    }
}
