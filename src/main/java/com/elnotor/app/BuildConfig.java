package com.elnotor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "vn.clinicdesk.dmsapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dms";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.1.2";
  public static final String ALERT_DEFAULT_BUTTON = "OK";
  public static final String FIREBASE_PHONE_AUTH_COLOR = "#1b246c";
  public static final String FCM_DEFAULT_CHANNEL = "dms";
  public static final String FCM_DEFAULT_GROUP = "dms";
  public static final String FCM_SMALL_ICON = "notification_icon";
  public static final String FCM_COLOR = "#1b246c";
  public static final String FCM_MODE = "manual";
  public static final String DEV_BASE_URL = "https://dms.clinicdesk.example?utm_source=#platform&platform=#platform&version=#version";
  public static final String BASE_URL = "https://dms.clinicdesk.example?utm_source=#platform&platform=#platform&version=#version";
  public static final String VOIP_ENABLED = "true";
  public static final String MILATRO_CALL_ENABLED = "true";
  public static final String SPLASH_SCREEN_ENABLED = "true";
  public static final String PULL_TO_REFRESH_ENABLED = "true";
  public static final String LOADING_INDICATOR_ENABLED = "true";
  public static final String LOADING_INDICATOR_COLOR = "#1b246c";
  public static final String APP_NAME = "Clinic Desk";
  public static final String RENDER_ERROR_ENABLED = "false";
  public static final String USER_AGENT = "#default";
}
