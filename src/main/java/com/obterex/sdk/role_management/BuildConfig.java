package com.obterex.sdk.role_management;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final String SDK_VERSION = "0.2.11";
  public static final String BUILD_TIME = "2022.03.09-18:29:21";
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.role_management";
}
