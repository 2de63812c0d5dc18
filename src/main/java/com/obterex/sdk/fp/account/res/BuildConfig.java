package com.obterex.sdk.fp.account.res;

/**
 * This Library BuildConfig is used to provide Library package name and build-type. <br/>
 * 集成SDK Library BuildConfig，用于获取library包名和BuildType信息
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.fp.account.res";
    public static final String BUILD_TIME = "2022.03.15-13:24:53";
    public static final String SDK_VERSION = "0.2.27";
}
