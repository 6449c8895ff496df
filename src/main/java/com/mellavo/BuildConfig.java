package com.mellavo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mellavo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tiknet";
  public static final int VERSION_CODE = 122;
  public static final String VERSION_NAME = "1.2.2";
}
