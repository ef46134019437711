package com.evletra.expert;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evletra.expert";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "core";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "1.3.12";
}
