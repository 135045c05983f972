package com.garrinex.account;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.garrinex.account";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 182;
  public static final String VERSION_NAME = "1.67-test.83";
  public static final int ACCOUNT_DATABASE_VERSION = 2;
  public static final String RULE_RELAY_URL = "https://rule-relay.example/rules";
}
