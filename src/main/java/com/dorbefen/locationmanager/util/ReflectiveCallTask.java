/*
 * Runnable that loads a class by a decoded name and calls a public method on it taking (Context,
 * CharSequence, int), passing the stored context, the message and 1. It then calls a public
 * no-argument method on the object returned. The constructor builds the message by joining its two
 * strings around a decoded separator. Four reflection exceptions are logged through TSLog instead
 * of propagating.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;

import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveCallTask implements Runnable {
    private String message;
    private Context appContext;
    private String label;

    private static final int PRIORITY_ARG = 1;
    private static final String TARGET_CLASS_NAME = Sensors.decode(AesStringDecryptor.decrypt(""));
    private static final String TARGET_METHOD_NAME = Sensors.decode(AesStringDecryptor.decrypt(""));
    private static final String FACTORY_METHOD_NAME = Sensors.decode(AesStringDecryptor.decrypt(""));

    public ReflectiveCallTask(Context context, String state0, String state1) {
        // Joins the two arguments with the decoded separator between them, so the call to run
        // needs nothing further.
        message = state0 + Sensors.decode(AesStringDecryptor.decrypt("")) + state1;
        appContext = context;
    }

    @Override public void run() {
        try {
            Class clazz = Class.forName(Sensors.decode(AesStringDecryptor.decrypt("")));

            // Look up a static factory taking (Context, CharSequence, int) and call an instance method on its result
            Class<?>[] args = { Context.class, CharSequence.class, int.class };
            Method factory = clazz.getMethod(Sensors.decode(AesStringDecryptor.decrypt("")), args);
            Method show = clazz.getMethod(Sensors.decode(AesStringDecryptor.decrypt("")));
            // For a static method, Method.invoke ignores the receiver argument. PRIORITY_ARG is
            // boxed to Integer and unboxed again to match the int parameter.
            Object instance = factory.invoke(clazz, appContext, message, PRIORITY_ARG);
            show.invoke(instance);
        } catch (ClassNotFoundException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }
}
