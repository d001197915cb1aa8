package com.raldatro.auth;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.raldatro.auth";
  public static final String BUILD_TYPE = "debug";
}
