package com.weltevia.constants;

import com.weltevia.BuildConfig;

/**
 * Pages of the web portal shown in web views.
 */
public class Urls {

    private static final String WEB_URL = "https://" + BuildConfig.WEB_BASE_URL;

    /**
     * Data gate page; the caller appends the token, then further parameters.
     */
    public static String getDataGateEngPoint() {
        return WEB_URL + "/data?token=";
    }

    /**
     * Data credits page; the caller appends the token, then further parameters.
     */
    public static String getCreditsEndPoint() {
        return WEB_URL + "/credits?token=";
    }

    public static String getTermsURL() {
        return WEB_URL + "/terms";
    }

    public static String getSiteURL() {
        return WEB_URL;
    }

    public static String getChannelDetailURL(int channelId, String token) {
        return WEB_URL + "/channels/" + channelId + "?token=" + token + "&release=" + BuildConfig.WEBVIEW_RELEASE_VERSION;
    }
}
