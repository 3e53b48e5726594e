package com.weltevia.constants;

import android.content.Context;

import com.weltevia.BuildConfig;
import com.weltevia.utilities.DeveloperControl;

/**
 * Pages of the web portal shown in web views.
 */
public class Urls {

    private static Context context;

    /**
     * Called by App as it starts, so the pages follow the hosts saved in the developer controls.
     */
    public static void init(Context appContext) {
        context = appContext;
    }

    /**
     * Data gate page; the caller appends the token, then further parameters.
     */
    public static String getDataGateEngPoint() {
        return DeveloperControl.getWebUrl(context) + "/data?token=";
    }

    /**
     * Data credits page; the caller appends the token, then further parameters.
     */
    public static String getCreditsEndPoint() {
        return DeveloperControl.getWebUrl(context) + "/credits?token=";
    }

    public static String getTermsURL() {
        return DeveloperControl.getWebUrl(context) + "/terms";
    }

    public static String getSiteURL() {
        return DeveloperControl.getWebUrl(context);
    }

    public static String getChannelDetailURL(int channelId, String token) {
        return DeveloperControl.getWebUrl(context) + "/channels/" + channelId + "?token=" + token + "&release=" + BuildConfig.WEBVIEW_RELEASE_VERSION;
    }
}
