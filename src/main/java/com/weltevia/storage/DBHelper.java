/*
 * Opens the app's ORMLite-backed SQLite database, creates its twelve tables, migrates older
 * schemas in place, and hands out a DAO for each model. The constructor fixes the file path,
 * schema version 11 and the pre-generated table config. onCreate creates any missing table.
 * onUpgrade runs version-ranged ALTER and UPDATE blocks through runMigrationStatement, then calls
 * onCreate so that tables missing from the old schema are created too. Each getter creates its
 * RuntimeExceptionDao on the first call and returns that same instance afterwards.
 */
package com.weltevia.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.weltevia.R;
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
import com.weltevia.utilities.LogUtil;

import java.io.File;
import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {
    //Database variables
    private static final String DB_NAME = "weltevia.sqlite";
    /**
     * These are the schema versions that onUpgrade compares against. The constructor passes the
     * highest, 11. Raising the schema means adding a constant, passing it to super, and adding a
     * migration block for the new range.
     */
    private static final int DB_VERSION_2 = 2;
    private static final int DB_VERSION_3 = 3;
    private static final int DB_VERSION_4 = 4;
    private static final int DB_VERSION_5 = 5;
    private static final int DB_VERSION_6_ADMIN = 6;
    private static final int DB_VERSION_7_CA = 7;
    private static final int DB_VERSION_OEMBED = 8;
    private static final int DB_VERSION_POLLS = 9;
    private static final int DB_VERSION_NEW_PROFILE = 10;
    private static final int DB_VERSION_PROFILE_PRODUCTS = 11;
    //Contacts Variables
    private RuntimeExceptionDao<User, Integer> ContactDao = null;
    //Messages variables
    private RuntimeExceptionDao<SSMessage, Integer> MessageDao = null;
    /**
     * Each DAO field stays null until its getter first runs, and is then reused for the life of
     * this helper.
     */
    private RuntimeExceptionDao<Conversation, Integer> ConversationDao = null;
    private RuntimeExceptionDao<PendingPacket, Integer> PendingPacketDao = null;
    private RuntimeExceptionDao<PhoneContact, Integer> PhoneContactDao = null;
    private RuntimeExceptionDao<Group, Integer> GroupDao = null;
    private RuntimeExceptionDao<GroupMember, Integer> GroupMemberDao = null;
    private RuntimeExceptionDao<PriceQuote, Integer> PriceQuoteDao = null;
    private RuntimeExceptionDao<Channel, Integer> ChannelDao = null;
    private RuntimeExceptionDao<Oembed, Integer> OembedDao = null;
    private RuntimeExceptionDao<PollQuestion, Integer> PollQuestionDao = null;
    private RuntimeExceptionDao<PollOption, Integer> PollOptionDao = null;

    /**
     * Constructor for DBHelper
     *
     * @param context the context
     */
    public DBHelper(Context context) {
        // The database file lives in the app's files directory rather than the default databases
        // directory. Table definitions come from the generated ormlite_config raw resource, so
        // that resource must list every model created below.
        super(context, context.getFilesDir().getPath() + File.separator + DB_NAME, null, DB_VERSION_PROFILE_PRODUCTS, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // createTableIfNotExists makes this safe to call both on a fresh install and again at the
        // end of onUpgrade.
        try {
            TableUtils.createTableIfNotExists(connectionSource, PhoneContact.class);
            TableUtils.createTableIfNotExists(connectionSource, User.class);
            TableUtils.createTableIfNotExists(connectionSource, SSMessage.class);
            TableUtils.createTableIfNotExists(connectionSource, Conversation.class);
            TableUtils.createTableIfNotExists(connectionSource, PendingPacket.class);
            TableUtils.createTableIfNotExists(connectionSource, Group.class);
            TableUtils.createTableIfNotExists(connectionSource, GroupMember.class);
            TableUtils.createTableIfNotExists(connectionSource, PriceQuote.class);
            TableUtils.createTableIfNotExists(connectionSource, Channel.class);
            TableUtils.createTableIfNotExists(connectionSource, Oembed.class);
            TableUtils.createTableIfNotExists(connectionSource, PollQuestion.class);
            TableUtils.createTableIfNotExists(connectionSource, PollOption.class);

        } catch (SQLException e) {
            // All twelve creates share one try block, so a failure on one table skips the tables
            // after it. Because the exception is caught here, it never reaches onUpgrade's
            // handler.
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {
        LogUtil.log("DB Helper | On Upgrade Old Version : " + oldVersion);
        LogUtil.log("DB Helper | On Upgrade New Version : " + newVersion);
        try {
            // This block runs only when upgrading from version 4 or below to 5 or above. For
            // example, an upgrade from 4 to 11 runs all four blocks, while an upgrade from 6 to 11
            // skips this one.
            if (oldVersion <= DB_VERSION_4 && newVersion >= DB_VERSION_5) {
                // Adding Group Id column to Message and conversation database
                runMigrationStatement(connectionSource,
                        "alter table messages add column GroupId Integer DEFAULT '-1'", -1);
                runMigrationStatement(connectionSource,
                        "alter table conversations add column GroupId Integer DEFAULT '-1'", -1);
            }
            // Covers old versions up to 6. An upgrade from 7 to 11 skips this block and runs only
            // the two that follow.
            if (oldVersion <= DB_VERSION_6_ADMIN && newVersion >= DB_VERSION_7_CA) {
                //adding Category

                runMigrationStatement(connectionSource,
                        "alter table messages add column Category Integer DEFAULT '1'", -1);
                // Every row first gets Category 1 from the column default, and drafts are then
                // split by direction into 3 or 4. The group update runs afterwards, so a draft
                // with GroupId 5 ends with Category 2.
                runMigrationStatement(connectionSource,
                        "update messages set Category = 3 where ContactCombinedPhoneNumber = 'draft' and Incoming = 0", -1);
                runMigrationStatement(connectionSource,
                        "update messages set Category = 4 where ContactCombinedPhoneNumber = 'draft' and Incoming = 1", -1);
                runMigrationStatement(connectionSource,
                        "update messages set Category = 2 where GroupId > -1", -1);


                //adding ReferenceId
                runMigrationStatement(connectionSource,
                        "alter table messages add column ReferenceId Integer DEFAULT '-1'", -1);
                // Group messages take their GroupId as ReferenceId; all other messages keep -1.
                runMigrationStatement(connectionSource,
                        "update messages set ReferenceId = GroupId where GroupId > -1", -1);


                ///CONVERSATIONS
                //adding Category
                runMigrationStatement(connectionSource,
                        "alter table conversations add column Category Integer DEFAULT '1'", -1);
                runMigrationStatement(connectionSource,
                        "update conversations set Category = 2 where GroupId > -1", -1);
                //adding ReferenceId
                runMigrationStatement(connectionSource,
                        "alter table conversations add column ReferenceId Integer DEFAULT '-1'", -1);
                runMigrationStatement(connectionSource,
                        "update conversations set ReferenceId = GroupId where GroupId > -1", -1);
                // This runs after the group copy, so it only fills conversations still at -1,
                // using their combined phone number.
                runMigrationStatement(connectionSource,
                        "update conversations set ReferenceId = ContactCombinedPhoneNumber where ReferenceId = -1", -1);

                // The index is built only after ReferenceId is backfilled. Before that step, every
                // non-group conversation would share the pair (1, -1).
                runMigrationStatement(connectionSource,
                        "create unique index unique_conversation on conversations(Category,ReferenceId)", -1);

            }
            // Runs for any old version below 10. It adds the same four industry and connection
            // columns to both contacts and phone_contacts.
            if (oldVersion < DB_VERSION_NEW_PROFILE && newVersion >= DB_VERSION_NEW_PROFILE) {
                runMigrationStatement(connectionSource,
                        "alter table contacts add column industry_id Integer DEFAULT '-1'", -1);
                runMigrationStatement(connectionSource,
                        "alter table contacts add column industry_name VARCHAR", -1);
                runMigrationStatement(connectionSource,
                        "alter table contacts add column industry_image VARCHAR", -1);
                runMigrationStatement(connectionSource,
                        "alter table contacts add column connections Integer DEFAULT '0'", -1);


                runMigrationStatement(connectionSource,
                        "alter table phone_contacts add column industry_id Integer DEFAULT '-1'", -1);
                runMigrationStatement(connectionSource,
                        "alter table phone_contacts add column industry_name VARCHAR", -1);
                runMigrationStatement(connectionSource,
                        "alter table phone_contacts add column industry_image VARCHAR", -1);
                runMigrationStatement(connectionSource,
                        "alter table phone_contacts add column connections Integer DEFAULT '0'", -1);

            }
            // Runs for any old version below 11, adding the trade_roles and trusted_trader columns
            // to both contact tables.
            if (oldVersion < DB_VERSION_PROFILE_PRODUCTS && newVersion >= DB_VERSION_PROFILE_PRODUCTS) {
                runMigrationStatement(connectionSource,
                        "alter table contacts add column trade_roles VARCHAR", -1);
                runMigrationStatement(connectionSource,
                        "alter table contacts add column trusted_trader Integer DEFAULT '0'", -1);


                runMigrationStatement(connectionSource,
                        "alter table phone_contacts add column trade_roles VARCHAR", -1);
                runMigrationStatement(connectionSource,
                        "alter table phone_contacts add column trusted_trader Integer DEFAULT '0'", -1);

            }


            // Runs after every migration block, so tables that did not exist in the old schema are
            // created with their current definition.
            onCreate(database, connectionSource);
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the upgrade still completes; a failing
            // migration statement is logged on its own and the remaining statements still run.
            LogUtil.log("DB Helper | On Upgrade Error" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Catches each statement's SQLException by itself, so one failed statement does not stop the
     * statements after it in onUpgrade. resultFlags is passed straight to executeStatement; every
     * call in onUpgrade passes -1.
     */
    private void runMigrationStatement(ConnectionSource connectionSource, String statement, int resultFlags) {
        try {
            connectionSource.getReadWriteConnection().executeStatement(statement, resultFlags);
        } catch (SQLException e) {
            LogUtil.log("DB Helper | On Upgrade Error" + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Returns the User database DAO for the contacts table.
     *
     * @return User data access object
     */
    public RuntimeExceptionDao<User, Integer> getContactDao() throws SQLException {
        // Creates the DAO through OrmLiteSqliteOpenHelper on the first call and caches it in the
        // field. RuntimeExceptionDao rethrows database SQLExceptions as runtime exceptions, so
        // callers need no checked handling for DAO operations.
        if (ContactDao == null) {
            ContactDao = getRuntimeExceptionDao(User.class);
        }
        return ContactDao;
    }

    /**
     * Returns the SS Message database DAO table.
     *
     * @return Message data access object
     */
    public RuntimeExceptionDao<SSMessage, Integer> getMessageDao() throws SQLException {
        if (MessageDao == null) {
            MessageDao = getRuntimeExceptionDao(SSMessage.class);
        }
        return MessageDao;
    }

    /**
     * Returns the Conversation database DAO table.
     *
     * @return Conversation data access object
     */
    public RuntimeExceptionDao<Conversation, Integer> getConversationDao() throws SQLException {
        if (ConversationDao == null) {
            ConversationDao = getRuntimeExceptionDao(Conversation.class);
        }
        return ConversationDao;
    }

    /**
     * Returns the Pending Packet database DAO table.
     *
     * @return PendingPacket data access object
     */
    public RuntimeExceptionDao<PendingPacket, Integer> getPendingPacketDao()
            throws SQLException {
        if (PendingPacketDao == null) {
            PendingPacketDao = getRuntimeExceptionDao(PendingPacket.class);
        }
        return PendingPacketDao;
    }

    /**
     * Returns the Phone Contact database DAO table.
     *
     * @return PhoneContact data access object
     */
    public RuntimeExceptionDao<PhoneContact, Integer> getPhoneContactDao()
            throws SQLException {
        if (PhoneContactDao == null) {
            PhoneContactDao = getRuntimeExceptionDao(PhoneContact.class);
        }
        return PhoneContactDao;
    }

    /**
     * Returns the Group database DAO table.
     *
     * @return Group data access object
     */
    public RuntimeExceptionDao<Group, Integer> getGroupDao()
            throws SQLException {
        if (GroupDao == null) {
            GroupDao = getRuntimeExceptionDao(Group.class);
        }
        return GroupDao;
    }

    /**
     * Returns the Group Member database DAO table.
     *
     * @return Group Member data access object
     */
    public RuntimeExceptionDao<GroupMember, Integer> getGroupMemberDao()
            throws SQLException {
        if (GroupMemberDao == null) {
            GroupMemberDao = getRuntimeExceptionDao(GroupMember.class);
        }
        return GroupMemberDao;
    }

    /**
     * Returns the Price Quote database DAO table.
     *
     * @return Price Quote data access object
     */
    public RuntimeExceptionDao<PriceQuote, Integer> getPriceQuoteDao()
            throws SQLException {
        if (PriceQuoteDao == null) {
            PriceQuoteDao = getRuntimeExceptionDao(PriceQuote.class);
        }
        return PriceQuoteDao;
    }

    /**
     * Returns the Channel database DAO table.
     *
     * @return Channel data access object
     */
    public RuntimeExceptionDao<Channel, Integer> getChannelDao()
            throws SQLException {
        if (ChannelDao == null) {
            ChannelDao = getRuntimeExceptionDao(Channel.class);
        }
        return ChannelDao;
    }

    /**
     * Returns the Oembed database DAO table.
     *
     * @return Oembed data access object
     */
    public RuntimeExceptionDao<Oembed, Integer> getOembedDao()
            throws SQLException {
        if (OembedDao == null) {
            OembedDao = getRuntimeExceptionDao(Oembed.class);
        }
        return OembedDao;
    }

    /**
     * Returns the Poll Question database DAO table.
     *
     * @return Poll Question data access object
     */
    public RuntimeExceptionDao<PollQuestion, Integer> getPollQuestionDao()
            throws SQLException {
        if (PollQuestionDao == null) {
            PollQuestionDao = getRuntimeExceptionDao(PollQuestion.class);
        }
        return PollQuestionDao;
    }

    /**
     * Returns the Poll Option database DAO table.
     *
     * @return Poll Option data access object
     */
    public RuntimeExceptionDao<PollOption, Integer> getPollOptionDao()
            throws SQLException {
        if (PollOptionDao == null) {
            PollOptionDao = getRuntimeExceptionDao(PollOption.class);
        }
        return PollOptionDao;
    }


}
