/*
 * Build-time entry point that has ORMLite's OrmLiteConfigUtil write the table configuration for
 * the listed model classes into ormlite_config.txt. DBHelper loads that file as the
 * R.raw.ormlite_config resource, so table setup does not need annotation scanning at runtime.
 */
package com.weltevia.storage;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.weltevia.storage.models.PendingPacket;
import com.weltevia.storage.models.PhoneContact;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.admin.PriceQuote;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.Group;
import com.weltevia.storage.models.messages.GroupMember;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.storage.models.oembed.Oembed;
import com.weltevia.storage.models.polls.PollOption;
import com.weltevia.storage.models.polls.PollQuestion;

import java.io.IOException;
import java.sql.SQLException;

public class DBConfigGenerator extends OrmLiteConfigUtil {

    /**
     * Holds the same twelve models that DBHelper.onCreate creates. A new model must be added here
     * and to onCreate, and the file regenerated.
     */
    private static final Class<?>[] classes = new Class[]{
            User.class,
            SSMessage.class,
            Conversation.class,
            PhoneContact.class,
            PendingPacket.class,
            Group.class,
            GroupMember.class,
            PriceQuote.class,
            Channel.class,
            Oembed.class,
            PollOption.class,
            PollQuestion.class,
    };

    public static void main(String[] args) throws SQLException, IOException {
        // Run as a plain Java program. Given only a file name, writeConfigFile searches from the
        // working directory for a res/raw folder and writes the file there.
        writeConfigFile("ormlite_config.txt", classes);
    }
}
