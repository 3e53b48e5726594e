package com.weltevia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weltevia.kenko";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kenko";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "1.0.5.1";
  public static final String API_URL = "https://api.tradehub.example/api/";
  public static final String DASHBOARD_BASE_URL = "portal.tradehub.example";
  public static final String JABER_HOST = "xmpp-lb.tradehub.example";
  public static final String PHONE_NUM = "+6555501234";
  public static final String WEBVIEW_RELEASE_VERSION = "2";
  public static final String WEB_BASE_URL = "web-portal.tradehub.example";
  public static final String XMPP_SERVER = "tradehub.example";
  public static final String XMPP_SERVER_CHANNEL = "company.tradehub.example";
  public static final String XMPP_SERVER_GROUP_CHAT = "groupchat.tradehub.example";
  public static final int DEFAULT_CHANNEL_ID = 112;
  public static final int XMPP_PORT = 5222;
}
