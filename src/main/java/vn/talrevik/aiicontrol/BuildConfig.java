package vn.talrevik.aiicontrol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "vn.talrevik.aiicontrol";
  public static final String BUILD_TYPE = "debug";
  public static final String DEFAULT_SERVER = "https://control-server.example";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
}
