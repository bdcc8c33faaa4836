package app.inmost.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.inmost.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standard";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "0.3.23";
  public static final boolean SELF_UPDATE = true;
  public static final String UPDATE_MANIFEST_URL = "";
  public static final String BUILD_STAMP = "546ff0781208-dirty";
}
