/*
 * Looks up the file-system path column of a content Uri through the ContentResolver, returning
 * null when the query gives no cursor or no rows.
 */
package com.weltevia.utilities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriHelper {
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // An empty result returns null here, and the finally block still closes the cursor
                // on this path, on success and on any exception.
                if (!cursor.moveToFirst()) {
                    return null;
                }
                String cursorFlatValue = cursor.getString(column_index);
                return cursorFlatValue;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }
}
