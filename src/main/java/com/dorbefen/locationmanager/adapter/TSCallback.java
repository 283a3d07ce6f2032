/*
 * Declares a callback with separate success and error methods, each receiving an untyped Object.
 */
package com.dorbefen.locationmanager.adapter;

public interface TSCallback {
    void success(Object response);
    void error(Object error);
}
