package com.quaranix.oma;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quaranix.oma";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 984;
  public static final String VERSION_NAME = "3.3.984";
  public static final String ASYNC_STORAGE_SECRET = "YOUR_ASYNC_STORAGE_SECRET";
  public static final String CHAT_AGENT_GROUP_ID = "YOUR_CHAT_AGENT_GROUP_ID";
  public static final String CHAT_BUSINESS_UNIT_ID = "YOUR_CHAT_BUSINESS_UNIT_ID";
  public static final String CHAT_SITE_ID = "YOUR_CHAT_SITE_ID";
  public static final String ENVIRONMENT = "Production";
  public static final String SHOW_API_SWITCHER = "false";
  public static final String SHOW_STORYBOOK = "false";
  public static final String huawei_app_id = "null";
  public static final String huawei_client_id = "null";
  public static final String huawei_client_secret = "null";
  public static final String map_api_key = "YOUR_MAP_API_KEY";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
