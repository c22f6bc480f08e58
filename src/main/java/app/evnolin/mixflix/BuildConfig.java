package app.evnolin.mixflix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.evnolin.mixflix";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2026.12.132";
  public static final int VERSION_CODE = 202612132;
}
