package br.com.torrafen.capture;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.torrafen.capture";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "0.3.6";
  public static final String MOBILE_BASE_URL = "https://checkout-capture.example";
  public static final String SITE_PAYMENT_BASE_URL = "https://checkout-capture.example";
  public static final String STAGING_BASIC_USER = "";
  public static final String STAGING_BASIC_PASS = "";
}
