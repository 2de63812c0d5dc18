package com.obterex.gog.sy1;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obterex.gog.sy1";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8245;
  public static final String VERSION_NAME = "12.24.0";
}
