/*
 * Formats preview text for conversations and notifications from a string resource template,
 * filling its % marker with a label for media and poll message types, and turns nullable strings
 * into plain ones.
 */
package com.weltevia.utilities;

import android.content.Context;

import com.weltevia.R;

/**
 * Helper class to format Strings
 */

public class StringHelper {
    public interface TEMPLATE {
        int SENT = R.string.conversation_last_message_sent;
        int RECEIVED = R.string.conversation_last_message_received;
        int NOTIFICATION = R.string.notification_received;
    }

    /**
     * For types 2, 3, 5, 7 and 8 every % in the template is replaced by that type's label; any
     * other type, such as text, returns body unchanged and ignores the template.
     */
    public static String getLastMessage(Context context, int type, int template, String body) {
        String message;

        message = context.getString(template);

        // 2 image, 3 quote, 5 pdf, 7 poll question, 8 poll result
        if (type == 2) {
            message = message.replace("%", context.getString(R.string.conversation_last_message_item_image));
        } else if (type == 3) {
            message = message.replace("%", context.getString(R.string.conversation_last_message_item_quote));
        } else if (type == 5) {
            message = message.replace("%", context.getString(R.string.conversation_last_message_item_pdf));
        } else if (type == 7) {
            message = message.replace("%", context.getString(R.string.conversation_last_message_item_poll_question));
        } else if (type == 8) {
            message = message.replace("%", context.getString(R.string.conversation_last_message_item_poll_result));
        } else
            message = body;

        return message;
    }

    /**
     * Returns an empty string for null or for the text null in any case, e.g. "NULL"; any other
     * input comes back unchanged.
     */
    public static String getClean(String s) {
        String result = "";
        if (s != null) {
            result = s;
            if ("null".equalsIgnoreCase(result)) {
                result = "";
            }
        }
        return result;
    }
}
