package com.lorlabex.giftstore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.giftstore";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gog";
  public static final String BUILD_TIME = "2022.04.29-11:36:21";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "8207f633d";
}
