package com.weltania.honeycomb;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weltania.honeycomb";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.13";
  public static final int VERSION_CODE = 76;
}
