package com.example.classicnovelsreader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.classicnovelsreader";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String DEFAULT_SERVER_URL = "https://api.reader.example";
  /** true=离线版，false=联网阅读版 */
  public static final boolean OFFLINE_EDITION = false;
  /** 内置价格 JSON */
  public static final String BUILTIN_PRICES_JSON = "{\"sg\":1990}";
  public static final boolean CLEAN_STATE_ON_LAUNCH = true;
  public static final boolean CLEAN_PROGRESS_ON_LAUNCH = false;
  public static final boolean CLEAN_STATE_INCLUDE_SETTINGS = false;
  public static final String DEV_SERVER_HOST = "192.168.0.101";
}
