package com.milador.liveforms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.penvision.liveforms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "milador";
  public static final int VERSION_CODE = 561;
  public static final String VERSION_NAME = "1.4.0.561";
}
