package com.allalix.tv;

public final class BuildConfig {
   public static final String APPLICATION_ID = "com.allalix.tv";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final String DEFAULT_SERVER_URL = "https://203.0.113.10/";
   public static final int VERSION_CODE = 18;
   public static final String VERSION_NAME = "1.17";
}
