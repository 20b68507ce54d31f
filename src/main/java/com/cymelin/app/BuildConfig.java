package com.cymelin.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cymelin.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "700135";
  public static final int VERSION_CODE = 40123;
  public static final String VERSION_NAME = "4.13.1";
  public static final String BUILD_ENV = "online";
}
