package com.lorlabex.privacy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.privacy";
  public static final String BUILD_TYPE = "release";
  public static final String MODULE_VERSION = "1.0.9";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "d715563d8";
  public static final String BUILD_TIME = "2022.05.16-21:04:28";
  public static final String FLAVOR = "gog";
}
