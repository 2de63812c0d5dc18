package com.lorlabex.cms;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_TIME = "2022.06.09-18:06:20";
    public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.cms";

    public static final String MODULE_VERSION = "1.1.0";

    public static final String VERSION_NAME = "1d789e2f2";
    public static final int VERSION_CODE = -1;

}
