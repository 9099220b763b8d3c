package com.talrivan.legend;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talrivan.legend.wanxin";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100016;
  public static final String VERSION_NAME = "100016.20261112";
  // Fields from default config.
  public static final boolean useYidun = true;
  public static final boolean useLocalSo = false;
  public static final String splashImageStr = "loading_splash";
}
