package com.callatia.remoteagent;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.callatia.remoteagent";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.2.0.beta";
  public static final String UPDATE_MANIFEST_URL = "https://updates.example/updates/android/latest.json";
}
