package com.taptap.payment.braintree;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.taptap.payment.braintree";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG_MODE = false;
  public static final String VERSION_NAME = "4.10.9";
  public static final int VERSION_CODE = 410090000;
}
