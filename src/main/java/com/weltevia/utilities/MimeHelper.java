package com.weltevia.utilities;

import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * MIME types of local files, taken from the file name's extension.
 */
public class MimeHelper {

    /**
     * For example "report.PDF" gives "application/pdf". Null when the extension is missing or
     * unknown.
     */
    public static String getContentType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
    }
}
