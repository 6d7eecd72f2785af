package com.velnelio.pos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnelio.posdidi";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100016;
  public static final String VERSION_NAME = "1.0.16";
}
