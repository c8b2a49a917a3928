package de.velvalio.tablano;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.velvalio.tablano";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30190;
  public static final String VERSION_NAME = "2.11.2";
}
