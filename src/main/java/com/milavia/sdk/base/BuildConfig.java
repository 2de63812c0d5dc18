package com.milavia.sdk.base;

public final class BuildConfig {
  public static final String BUILD_TYPE =
      "release";
  public static final String LIBRARY_PACKAGE_NAME =
      "com.milavia.sdk.base";
  public static final String BUILD_TIME =
      "2022.04.01-14:36:24";
  public static final String SDK_VERSION =
      "0.1.6";
  public static final boolean DEBUG =
      false;
}
