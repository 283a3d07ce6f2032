/*
 * Holds fixed constants describing this library build: its package name, a non-debug release type,
 * an empty flavor, and version identifiers.
 */
package com.dorbefen.tslocationmanager;

public final class BuildInfo {
  public static final String LIBRARY_PACKAGE_NAME = "com.dorbefen.tslocationmanager";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.7.0";
}
