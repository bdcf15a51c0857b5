package com.client.clearplan.cleardata;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.client.clearplan.cleardata";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 349;
  public static final String VERSION_NAME = "2.9.0";
  public static final Integer MIN_YARDS = 1000;
  public static final String FB_BASE_URL = "https://your-project-id.firebaseio.com";
  public static final String PSERVER = "https://api.service.example";
}
