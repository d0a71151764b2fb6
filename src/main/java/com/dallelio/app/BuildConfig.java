package com.dallelio.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dallelio.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "microblogNormal";
  public static final int VERSION_CODE = 90401;
  public static final String VERSION_NAME = "9.4.1";
  public static final long _BUILDINFO_TIMESTAMP = 1795711354076L;
  public static final String CAP_DATASOURCE_NAME = "Microblog";
  public static final String FLAVOR_market = "normal";
  public static final String FLAVOR_project = "microblog";
}
