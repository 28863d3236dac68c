package com.lorlarix.playtogether;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorlarix.playtogether";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 155954;
  public static final String VERSION_NAME = "2.08.0";
}
