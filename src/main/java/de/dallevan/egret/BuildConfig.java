package de.dallevan.egret;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.dallevan.egret";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1227;
  public static final String VERSION_NAME = "2.0.60";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
