package com.weltevia.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * File system path of a picked file. Content URIs go through UriHelper.
 */
public class PathHelper {

    /**
     * Null when the provider has no path for the URI (no cursor or no data column).
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            return UriHelper.getRealPathFromURI(context, uri);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
