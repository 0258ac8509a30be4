package ee.qualeno.uudised;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ee.qualeno.novosti";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "novosti";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "3.0.6";
}
