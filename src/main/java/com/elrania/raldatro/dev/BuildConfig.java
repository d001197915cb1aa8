package com.elrania.raldatro.dev;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.elrania.raldatro.dev";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "0.3.4";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";
}
