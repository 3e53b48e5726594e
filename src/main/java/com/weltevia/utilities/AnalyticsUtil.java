package com.weltevia.utilities;

/**
 * Page-view logging for screens that have no Context at hand.
 */
public class AnalyticsUtil {

    public static void logPageOpened(String page) {
        LogUtil.log("Page opened: " + page);
    }
}
