package com.prisalor.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.prisalor.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "myket";
    public static final int VERSION_CODE = 40000;
    public static final String VERSION_NAME = "4.0.0";
    public static final long _BUILDINFO_TIMESTAMP = 1692799158089L;
}
