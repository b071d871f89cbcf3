package com.oblevel.gifwidget;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.oblevel.gifwidgetpro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "1.2-4";
  public static final String GIPHY_API_KEY = "YOUR_GIPHY_API_KEY";
}
