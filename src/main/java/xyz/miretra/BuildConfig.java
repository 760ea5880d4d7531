package xyz.miretra;

public final class BuildConfig {
  public static final String APPLICATION_ID = "xyz.miretra.nus";
  public static final String BUILD_TYPE = "nus";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.7";
  public static final String MENU_LAYOUT = "BOTTOM";
  public static final String ONESIGNAL_APPID = "YOUR_ONESIGNAL_APP_ID";
  public static final String SERVER_URL = "https://main-site.example/";
  public static final String MENU_SERVER_URL = "https://app-server.example/inapp/bottommenu";
  public static final String RESULT_SERVER_URL = "https://app-server.example/inapp/results";
  public static final Boolean AdjustTopBarHeight = false;
  public static final Boolean AllowAutoRotate = false;
  public static final Boolean HideStatusBar = false;
  public static final Boolean __DEV__ = false;
}
