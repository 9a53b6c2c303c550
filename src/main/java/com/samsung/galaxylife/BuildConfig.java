package com.samsung.galaxylife;

public final class BuildConfig {
  public static final boolean DEBUGLOG = false;
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.samsung.galaxylife";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 604200;
  public static final String VERSION_NAME = "6.0.42";
  public static final String GL_SHARE_URL = "http://app-site.example";
  public static final String GL_DEFAULT_FAQ = "http://app-site.example/SGP/faq.html";
  public static final String PUMA_API_BASE_URL = "http://127.0.0.1:8765";
  public static final String GL_DEFAULT_PP = "http://app-site.example/INFO/pp.html";
  public static final String GL_DEFAULT_TNC = "http://app-site.example/INFO/tnc.html";
  public static final String GL_DEFAULT_CONTACT = "contact@app-site.example";
}
