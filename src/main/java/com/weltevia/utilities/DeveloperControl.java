package com.weltevia.utilities;

import android.content.Context;
import android.net.Uri;

import com.weltevia.BuildConfig;
import com.weltevia.preferences.UserPreferences;

/**
 * Server hosts in use. A value saved in the developer controls (UserPreferences) wins; an empty
 * one falls back to the build's default.
 */
public class DeveloperControl {

    /**
     * Product flavour of this build; some screens differ per product. Not final, so the screens
     * read it when they run rather than having the flavour compiled in.
     */
    public static String product = BuildConfig.FLAVOR;

    /**
     * Base of uploaded images and files; their paths are appended to it.
     */
    private static final String MEDIA_URL = "https://media.example/uploads/";

    private static String orDefault(String value, String fallback) {
        return value == null || value.length() == 0 ? fallback : value;
    }

    public static String getBaseUrl(Context context) {
        return orDefault(new UserPreferences(context).getBASE_URL(), BuildConfig.API_URL);
    }

    /**
     * Root of the web portal: the server of the saved base URL, or the build's portal host.
     */
    public static String getWebUrl(Context context) {
        String base = new UserPreferences(context).getBASE_URL();
        if (base == null || base.length() == 0) {
            return "https://" + BuildConfig.WEB_BASE_URL;
        }
        Uri uri = Uri.parse(base);
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    public static String getImageUrl(Context context) {
        return orDefault(new UserPreferences(context).getIMAGE_URL(), MEDIA_URL);
    }

    public static String getEjabberdHost(Context context) {
        return orDefault(new UserPreferences(context).getEJABBERD_HOST(), BuildConfig.JABER_HOST);
    }

    /**
     * Shared files (PDFs) are uploaded to the same storage as images.
     */
    public static String getS3Url(Context context) {
        return getImageUrl(context);
    }
}
