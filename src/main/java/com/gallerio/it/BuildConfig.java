package com.gallerio.it;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.gallerio.it";
  @Deprecated
  public static final String APPLICATION_ID = "com.gallerio.it";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "";
  public static final String BUILD_TIME = "2021-02-25T05:09:18Z";
  public static final String GIT_SHA = "a551315";
  public static final String SDK_VERSION = "v5.3.2";
}
