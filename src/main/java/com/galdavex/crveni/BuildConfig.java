package com.galdavex.crveni;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galdavex.crveni";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Crveni";
  public static final int VERSION_CODE = 89;
  public static final String VERSION_NAME = "2.1.89";
}
