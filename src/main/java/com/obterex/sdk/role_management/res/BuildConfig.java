package com.obterex.sdk.role_management.res;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final String SDK_VERSION = "0.2.29";
  public static final String BUILD_TIME = "2022.03.10-12:04:28";
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.role_management.res";
}
