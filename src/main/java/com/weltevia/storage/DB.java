/*
 * Static data-access layer over an ORMLite-managed SQLite database holding contacts, phone
 * contacts, conversations, messages, groups, group members, channels, price quotes and pending
 * packets. Each public method calls openDb, which fetches the shared DBHelper once into a static
 * field. It then takes a typed DAO from that helper and runs one query, update or delete. A
 * SQLException is printed and swallowed, so the caller gets the method's starting value instead:
 * null, an empty list, 0 or false. Integer Category codes split the rows: the P2P methods read
 * Category 1, the group methods read 2, and the channel message query reads 5. The conversation
 * add, update, mark-read and delete methods, and deleteChannel, also send a local broadcast.
 */
package com.weltevia.storage;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.weltevia.storage.models.PendingPacket;
import com.weltevia.storage.models.PhoneContact;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.admin.PriceQuote;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.Group;
import com.weltevia.storage.models.messages.GroupMember;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.storage.models.polls.PollOption;
import com.weltevia.storage.models.polls.PollQuestion;
import com.weltevia.utilities.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DB {
	/**
	 * Shared by every method. It stays null until the first openDb call. No code in this class
	 * sets it back to null.
	 */
	private static DBHelper dbHelper = null;

	/**
	 * Only the first call with a null helper goes through OpenHelperManager. Later calls return at
	 * once, so the manager's helper count is raised just once from here.
	 */
	public static void openDb(Context context){
		if(dbHelper == null){
			dbHelper = OpenHelperManager.getHelper(context, DBHelper.class);	
		}
	}
	
	/**
	 * Deletes every row in each listed table and keeps the table definitions. The clears run one
	 * after another with no transaction. If one throws a SQLException, the tables after it keep
	 * their rows. No conversation broadcast is sent.
	 */
	public static void clearPrivateData(Context context){
		
		try {
			openDb(context);
			TableUtils.clearTable(dbHelper.getConnectionSource(), PhoneContact.class);
			TableUtils.clearTable(dbHelper.getConnectionSource(), User.class);
			TableUtils.clearTable(dbHelper.getConnectionSource(), Conversation.class);
			TableUtils.clearTable(dbHelper.getConnectionSource(), SSMessage.class);
			TableUtils.clearTable(dbHelper.getConnectionSource(), PendingPacket.class);
			TableUtils.clearTable(dbHelper.getConnectionSource(), Group.class);
			TableUtils.clearTable(dbHelper.getConnectionSource(), GroupMember.class);
			TableUtils.clearTable(dbHelper.getConnectionSource(), Channel.class);
			TableUtils.clearTable(dbHelper.getConnectionSource(), PriceQuote.class);
			TableUtils.clearTable(dbHelper.getConnectionSource(), PollOption.class);
			TableUtils.clearTable(dbHelper.getConnectionSource(), PollQuestion.class);
			TableUtils.clearTable(dbHelper.getConnectionSource(), Channel.class);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * createOrUpdate inserts when no row has data's id and updates otherwise. Errors inside
	 * RuntimeExceptionDao calls arrive as RuntimeException, which this catch does not handle, so
	 * they reach the caller. The same holds in every method that catches only SQLException.
	 */
	public static void addOrUpdateContact(Context context, User data){
		try {
			openDb(context);
			RuntimeExceptionDao<User, Integer> Dao = dbHelper.getContactDao();
			Dao.createOrUpdate(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * update matches on the id of data. If no row has that id, nothing is written and no error is
	 * raised.
	 */
	public static void updateContact(Context context, User data){
		try {
			openDb(context);
			RuntimeExceptionDao<User, Integer> Dao = dbHelper.getContactDao();
			Dao.update(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * COLLATE NOCASE sorts names without regard to case, so "adam" and "Bob" come out in that
	 * order. Returns null if the query fails.
	 */
	public static List<User> getContacts(Context context){
		
		List<User> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<User, Integer> Dao = dbHelper.getContactDao();
			res =Dao.queryBuilder().orderByRaw("FirstName COLLATE NOCASE").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * res starts as an empty list, so a failed query returns an empty list, not null.
	 */
	public static List<User> getUsersByIds(Context context, List<Integer> ids){
		
		List<User> res = new ArrayList<User>();
		try {
			openDb(context);
			RuntimeExceptionDao<User, Integer> Dao = dbHelper.getContactDao();
			QueryBuilder<User, Integer> qb = Dao.queryBuilder();
			qb.where().in("id", ids);

			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Keeps contacts whose IndustryId is not 1, with the highest CountryId first. In SQL, NOT
	 * (IndustryId = 1) is not true when IndustryId is NULL. Such rows appear neither here nor in
	 * getDeletedContacts.
	 */
	public static List<User> getRecentsContacts(Context context){
		
		List<User> res = new ArrayList<User>();
		try {
			openDb(context);
			RuntimeExceptionDao<User, Integer> Dao = dbHelper.getContactDao();
			QueryBuilder<User, Integer> qb = Dao.queryBuilder();
			qb.where().not().eq("IndustryId", 1);
			qb.orderBy("CountryId", false);	
			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * The complement of getRecentsContacts: rows with IndustryId equal to 1. Returns null if the
	 * query fails.
	 */
	public static List<User> getDeletedContacts(Context context){
		List<User> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<User, Integer> Dao = dbHelper.getContactDao();
			QueryBuilder<User, Integer> qb = Dao.queryBuilder();
			qb.where().eq("IndustryId", 1);
			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Uses the same filter as getDeletedContacts, but runs a COUNT query, so no rows are loaded.
	 * Returns 0 on failure.
	 */
	public static long getDeletedContactsCount(Context context){
		long res = 0;
		try {
			openDb(context);
			RuntimeExceptionDao<User, Integer> Dao = dbHelper.getContactDao();
			QueryBuilder<User, Integer> qb = Dao.queryBuilder();
			qb.where().eq("IndustryId", 1);
			res = qb.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static List<User> getContactsExcluding(Context context, List<Integer> ids){
		
		List<User> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<User, Integer> Dao = dbHelper.getContactDao();
			// Sorts by first name without regard to case, then drops every row whose Id is in ids.
			res =Dao.queryBuilder().orderByRaw("FirstName COLLATE NOCASE").where().not().in("Id", ids).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	
	/**
	 * Same lookup as getUsersByIds, but returns null instead of an empty list when the query
	 * fails.
	 */
	public static List<User> getContactsByIds(Context context,List<Integer> Ids){
		List<User> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<User, Integer> Dao = dbHelper.getContactDao();
			res =Dao.queryBuilder().where().in("Id", Ids).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static User getContactById(Context context, Integer id){
		User res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<User, Integer> Dao = dbHelper.getContactDao();
			res =Dao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return res;
	}
	
	/**
	 * Returns a contact only when exactly one row has that PhoneNumber. With no match, or with two
	 * or more rows sharing the number, the result is null.
	 */
	public static User getContactByPhoneNumber(Context context, String phoneNumber){
		
		try {
			openDb(context);
			RuntimeExceptionDao<User, Integer> Dao = dbHelper.getContactDao();
			List<User> res =Dao.queryForEq("PhoneNumber", phoneNumber);

			if(res.size()==1){
				return res.get(0);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Category 1 conversations, newest TimeStamp first. A failed query returns an empty list.
	 */
	public static List<Conversation> getP2PConversations(Context context){
		List<Conversation> res = new ArrayList<Conversation>();
		
		try {
			openDb(context);
			RuntimeExceptionDao<Conversation, Integer> Dao = dbHelper.getConversationDao();
			
			QueryBuilder<Conversation, Integer> builder = Dao.queryBuilder();
			builder.where().eq("Category", 1);
			builder.orderBy("TimeStamp", false);
			res= builder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	
	/**
	 * Every conversation except Category 2, newest first.
	 */
	public static List<Conversation> getConversations(Context context){
		List<Conversation> res = new ArrayList<Conversation>();
		
		try {
			openDb(context);
			RuntimeExceptionDao<Conversation, Integer> Dao = dbHelper.getConversationDao();
		
			QueryBuilder<Conversation, Integer> qb = Dao.queryBuilder();
			qb.where().ne("Category", 2);

			qb.orderBy("TimeStamp", false);	
			res = qb.query();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Filters like getP2PConversations and adds ReferenceId. The result is null when zero or more
	 * than one row matches. A failed query leaves the empty list, which also gives null.
	 */
	public static Conversation getP2PConversationByUserId(Context context, int userId){
		List<Conversation> res = new ArrayList<Conversation>();
		try {
			openDb(context);
			RuntimeExceptionDao<Conversation, Integer> Dao = dbHelper.getConversationDao();
			
			QueryBuilder<Conversation, Integer> qb = Dao.queryBuilder();
			qb.where().eq("ReferenceId", userId).and().eq("Category", 1);
			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		

		if(res.size()==1){
			return res.get(0);
		}
		else{
			return null;
		}
	}
	
	public static Conversation getConversationByReferenceId(Context context, int category, int referenceId){
		Conversation res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<Conversation, Integer> dao = dbHelper.getConversationDao();

			QueryBuilder<Conversation,Integer> qb = dao.queryBuilder();
			// Each where.eq pushes a clause, and where.and(...) joins the two latest into
			// ReferenceId = ? AND Category = ?. queryForFirst returns the first row or null.
			Where<Conversation,Integer> where = qb.where();
			where.and(where.eq("ReferenceId", referenceId), where.eq("Category", category));
			qb.setWhere(where);

			res = qb.queryForFirst();	
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
		return res;
	}

	
	public static void addConversation(Context context, Conversation data) {
		// The broadcast goes out before the insert, and it is sent even when the insert then
		// fails.
		notifyConversationUpdate(context);
		try {
			openDb(context);
			RuntimeExceptionDao<Conversation, Integer> Dao = dbHelper.getConversationDao();
			Dao.create(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static void updateConversation(Context context, Conversation data) {
		// As with addConversation, listeners are told before the update runs.
		notifyConversationUpdate(context);
		try {
			openDb(context);
			RuntimeExceptionDao<Conversation, Integer> Dao = dbHelper.getConversationDao();
			Dao.update(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches messages with this ContactCombinedPhoneNumber whose Body contains filter. Message
	 * types 2, 7 and 8 are left out. Inside filter, % and _ still act as LIKE wildcards. SQLite
	 * LIKE ignores ASCII case.
	 */
	public static List<SSMessage> SearchMessages(Context context, String senderId, Long numberOfMessages, String filter){
		List<SSMessage> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();			
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();

			qb.where().eq("ContactCombinedPhoneNumber", senderId)
			.and().like("Body", "%" + filter + "%")
			.and().not().eq("MessageType", 2)
			.and().not().eq("MessageType", 8)
			.and().not().eq("MessageType", 7);	
			// Ordering by Id descending before the limit keeps the rows with the highest Ids. Say
			// Ids 1 to 10 match and numberOfMessages is 3: rows 10, 9 and 8 are kept. A null limit
			// returns every match.
			qb.orderBy("Id", false);

			if(numberOfMessages!=null){
				qb.limit(numberOfMessages);
			}
			res = qb.query();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// The rows kept by the limit are then put back in ascending TimeStamp order, so the caller
		// sees oldest first.
		Collections.sort(res, new Comparator<SSMessage>() {

		    @Override
		    public int compare(SSMessage lhs, SSMessage rhs) {
		        return Long.compare(lhs.TimeStamp.getTime(), rhs.TimeStamp.getTime());
		    }
		});	
		
		return res;
	}
	
	public static void MarkConversationAsRead(Context context, Conversation data){
		// The broadcast is sent even when no row is found and nothing changes.
		notifyConversationUpdate(context);
		try {
			openDb(context);
			RuntimeExceptionDao<Conversation, Integer> Dao = dbHelper.getConversationDao();
			// The row is reloaded by Id, and only Unread is written back, so other fields changed
			// on data are not saved. If no row has that Id, queryForId returns null and nothing
			// is written.
			Conversation conversation = Dao.queryForId(data.Id); 
			if(conversation == null) return;
			conversation.Unread = 0;
			Dao.update(conversation);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every Category 1 message for this peer except types 6 and 7, oldest first.
	 */
	public static List<SSMessage> getP2PMessages(Context context, String senderId, Long numberOfMessages){
		List<SSMessage> res = new ArrayList<SSMessage>();
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();			
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			qb.where().eq("ContactCombinedPhoneNumber", senderId).and().eq("Category", 1).and().ne("MessageType", 6).and().not().eq("MessageType", 7);		
			qb.orderBy("TimeStamp", true);

			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	
	public static List<SSMessage> getP2PMessagesAfter(Context context, String senderId, Date lastMessageTime){
		List<SSMessage> res = null;
		// A null time returns null at once, without opening the database.
		if(lastMessageTime == null){
			return res;
		}
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();			
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			
			// gt is strict, so a message stamped exactly at lastMessageTime is left out. Unlike
			// getP2PMessages, type 7 rows are included here.
			qb.where().eq("ContactCombinedPhoneNumber", senderId).and().gt("TimeStamp", lastMessageTime)
			.and().eq("Category", 1)
			.and().ne("MessageType", 6);

			qb.orderBy("TimeStamp", true);
			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Sorting newest first with limit 1 yields at most one row: the latest Category 2 message for
	 * the group. The result is null when the group has no messages or the query fails.
	 */
	public static SSMessage getGroupLastMessage(Context context, int referenceId){
		List<SSMessage> res = new ArrayList<SSMessage>();

		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();			
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			qb.where().eq("ReferenceId",referenceId)
			.and().eq("Category",2);
			
			qb.orderBy("TimeStamp", false);
			qb.limit(1L);
			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if(res.size()==1){
			return res.get(0);
		}	
		else{
			return null;
		}
	}
	
	/**
	 * All Category 2 messages for the reference, oldest first. Returns null on failure.
	 */
	public static List<SSMessage> getGroupMessages(Context context, int referenceId){
		List<SSMessage> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();			
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			qb.where().eq("ReferenceId",referenceId)
			.and().eq("Category",2);
			
			qb.orderBy("TimeStamp", true);
			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Same as getGroupMessages, but for Category 5 rows.
	 */
	public static List<SSMessage> getChannelMessages(Context context, int referenceId){
		List<SSMessage> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();			
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			
			qb.where().eq("ReferenceId",referenceId).and().eq("Category",5);
			qb.orderBy("TimeStamp", true);
			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Type 3 messages for the reference, outside Category 2, whose Body contains filter, in
	 * ascending Id order.
	 */
	public static List<SSMessage> getSearchedQuotes(Context context, int referenceId, String filter){
		List<SSMessage> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();			
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			
			qb.where().eq("ReferenceId",referenceId)
			.and().eq("MessageType",3)
			.and().ne("Category",2)
			.and().like("Body", "%" + filter + "%");
			
			qb.orderBy("Id", true);

			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * getSearchedQuotes without the Body filter.
	 */
	public static List<SSMessage> getQuoteMessages(Context context, int referenceId){
		List<SSMessage> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();			
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			
			qb.where().eq("ReferenceId",referenceId).and().eq("MessageType",3).and().ne("Category",2);
			
			qb.orderBy("Id", true);

			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns the same rows as getQuotes with categoryId 2.
	 */
	@Deprecated
	public static List<SSMessage> getGroupQuotesByReferenceId(Context context, int referenceId){
		List<SSMessage> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();			
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			
			qb.where().eq("ReferenceId",referenceId).and().eq("Category",2).and().eq("MessageType",3);
			
			qb.orderBy("Id", true);

			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Type 3 messages for one reference and category, in ascending Id order.
	 */
	public static List<SSMessage> getQuotes(Context context, int referenceId, int categoryId){
		List<SSMessage> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();			
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			
			qb.where().eq("ReferenceId",referenceId).and().eq("Category",categoryId).and().eq("MessageType",3);
			
			qb.orderBy("Id", true);

			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Type 3 messages outside Category 2 from every reference whose Body contains filter, newest
	 * first.
	 */
	public static List<SSMessage> getFilteredQuotes(Context context, String filter){
		List<SSMessage> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();			
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			
			qb.where().eq("MessageType",3).and().like("Body", "%" + filter + "%").and().ne("Category",2);;
			
			qb.orderBy("TimeStamp", false);

			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	

	public static List<SSMessage> getFolderDocs(Context context, String filter){
		List<SSMessage> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();			
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			
			// Each clause call pushes onto this Where. or(...) joins the two type tests, and
			// and(2) then joins the LIKE with that result. The final and().ne gives: Body LIKE ?
			// AND (MessageType = 3 OR MessageType = 5) AND Category <> 2.
			Where<SSMessage, Integer> where = qb.where();
			where.like("Body", "%" + filter + "%");
			where.or(where.eq("MessageType",3), where.eq("MessageType",5));		
			// combine the body filter with the message type clause
			where.and(2);
			
			where.and().ne("Category",2);;
			
			qb.orderBy("TimeStamp", false);

			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Type 2 messages for a peer number in any category, in ascending Id order.
	 */
	public static List<SSMessage> getImageMessages(Context context, String senderId){
		List<SSMessage> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();			
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			
			qb.where().eq("ContactCombinedPhoneNumber", senderId).and().eq("MessageType",2);
			
			qb.orderBy("Id", true);

			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Type 2 messages of Category 2 for one reference.
	 */
	public static List<SSMessage> getGroupImagesByReferenceId(Context context, int referenceId){
		List<SSMessage> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();			
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			
			qb.where().eq("ReferenceId",referenceId).and().eq("MessageType",2).and().eq("Category",2);
			
			qb.orderBy("Id", true);

			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static void addMessage(Context context, SSMessage data) {
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();
			Dao.create(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up by primary key. Returns null when there is no such row or on failure.
	 */
	public static SSMessage getMessageById(Context context, Integer id){
		SSMessage res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();
			res =Dao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return res;
	}
	
	/**
	 * Without an orderBy, SQL does not fix which row comes first when several share the PacketId.
	 * getMessagesByPacketId returns all of them.
	 */
	public static SSMessage getMessageByPacketId(Context context, String packetId){
		SSMessage res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			qb.where().eq("PacketId", packetId);
			res = qb.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return res;
	}
	
	/**
	 * Same as the int overload, but ReferenceId is compared with a string argument.
	 */
	public static SSMessage getMessageByPacketId(Context context, String packetId, String userId){
		SSMessage res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			qb.where().eq("PacketId", packetId).and().eq("ReferenceId", userId);
			res = qb.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return res;
	}
	
	public static List<SSMessage> getMessagesByPacketId(Context context, String packetId){
		List<SSMessage> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			qb.where().eq("PacketId", packetId);
			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return res;
	}
	
	/**
	 * Narrows the PacketId match to one ReferenceId, then takes the first row.
	 */
	public static SSMessage getMessageByPacketId(Context context, String packetId, int referenceId){
		SSMessage res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();
			QueryBuilder<SSMessage, Integer> qb = Dao.queryBuilder();
			qb.where().eq("PacketId", packetId).and().eq("ReferenceId", referenceId);
			res = qb.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return res;
	}
	
	/**
	 * Deletes each listed message by its id. Ids with no row are skipped.
	 */
	public static void deleteMessages(Context context, List<SSMessage> data) {
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();
			Dao.delete(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static void updateMessage(Context context, SSMessage data) {
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();
			Dao.update(data);
			
			// Logs only after update returns, so a thrown error skips the log line.
			LogUtil.log("Messsage Updated : " + data);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the number of rows the UPDATE matched, or 0 on failure.
	 */
	public static int updateReadStatus(Context context, String senderId) {
		int i = 0;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();

			UpdateBuilder<SSMessage, Integer> builder = Dao.updateBuilder();
			// Only outgoing messages (Incoming false) with status above 1 are set to 4. Say the
			// statuses are 1, 2, 3 and 4: three rows match and the return is 3. Rows already at 4
			// count too. Status 1 rows, which getPendingMessages reads, are left as they are.
			builder.where().eq("ContactCombinedPhoneNumber", senderId).and().gt("MessageStatus", 1).and().eq("Incoming", false);
			builder.updateColumnValue("MessageStatus", 4);
			
			i = builder.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return i;
	}
	
	public static void addPendingPacket(Context context, PendingPacket data) {
		try {
			openDb(context);
			RuntimeExceptionDao<PendingPacket, Integer> Dao = dbHelper.getPendingPacketDao();
			Dao.create(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	public static void deletePendingPacket(Context context, PendingPacket data) {
		try {
			openDb(context);
			RuntimeExceptionDao<PendingPacket, Integer> Dao = dbHelper.getPendingPacketDao();
			Dao.delete(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns every stored packet with no ordering, or null on failure.
	 */
	public static List<PendingPacket> getPendingPackets(Context context){
		List<PendingPacket> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<PendingPacket, Integer> Dao = dbHelper.getPendingPacketDao();

			res = Dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Messages whose MessageStatus is exactly 1.
	 */
	public static List<SSMessage> getPendingMessages(Context context){
		List<SSMessage> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<SSMessage, Integer> Dao = dbHelper.getMessageDao();

			res = Dao.queryForEq("MessageStatus", 1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static List<PhoneContact> getPhoneContacts(Context context){
		List<PhoneContact> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<PhoneContact, Integer> Dao = dbHelper.getPhoneContactDao();
			res = Dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * COUNT over all User rows, 0 on failure.
	 */
	public static long getContactsCount(Context context){
		
		long res = 0;
		try {
			openDb(context);
			RuntimeExceptionDao<User, Integer> Dao = dbHelper.getContactDao();
			res = Dao.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static long getPhoneContactsCount(Context context){
		
		long res = 0;
		try {
			openDb(context);
			RuntimeExceptionDao<PhoneContact, Integer> Dao = dbHelper.getPhoneContactDao();
			res = Dao.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * The number is matched as a substring, so one call can delete several rows. For example,
	 * "123" also matches "+44123456".
	 */
	public static void deletePhoneContactByPhoneNumber(Context context, String phoneNumeber){
		
		try {
			openDb(context);
			RuntimeExceptionDao<PhoneContact, Integer> Dao = dbHelper.getPhoneContactDao();
			
			DeleteBuilder<PhoneContact, Integer> builder =Dao.deleteBuilder();
			builder.where().like("phone_number", "%" + phoneNumeber + "%");
			builder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same substring match as the delete and returns only the first matching row.
	 */
	public static PhoneContact getPhoneContactByPhoneNumber(Context context, String phoneNumeber){
		PhoneContact res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<PhoneContact, Integer> Dao = dbHelper.getPhoneContactDao();
			res =Dao.queryBuilder().where().like("phone_number", "%" + phoneNumeber + "%").queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return res;
	}
	
	public static void addPhoneContact(Context context, PhoneContact data) {
		try {
			openDb(context);
			RuntimeExceptionDao<PhoneContact, Integer> Dao = dbHelper.getPhoneContactDao();
			
			Dao.create(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	

	public static void updatePhoneContact(Context context, PhoneContact data) {
		try {
			openDb(context);
			RuntimeExceptionDao<PhoneContact, Integer> Dao = dbHelper.getPhoneContactDao();
			Dao.update(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * All groups in storage order, or null on failure.
	 */
	public static List<Group> getGroups(Context context){
		List<Group> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<Group, Integer> Dao = dbHelper.getGroupDao();
			res = Dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static Group getGroupById(Context context, Integer groupId){	
		Group res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<Group, Integer> Dao = dbHelper.getGroupDao();
							res = Dao.queryForId(groupId);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * A failed query returns an empty list, not null.
	 */
	public static List<Group> getGroupsByIds(Context context, List<Integer> ids){
		List<Group> res = new ArrayList<Group>();
		try {
			openDb(context);
			RuntimeExceptionDao<Group, Integer> Dao = dbHelper.getGroupDao();
			QueryBuilder<Group, Integer> qb = Dao.queryBuilder();
			qb.where().in("id", ids);

			res = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * True only when createOrUpdate inserted a new row. An update of an existing id, or a
	 * SQLException, gives false.
	 */
	public static boolean addGroup(Context context, Group data) {
		boolean created = false;
		try {
			openDb(context);
			RuntimeExceptionDao<Group, Integer> Dao = dbHelper.getGroupDao();
			
			Dao.CreateOrUpdateStatus res = Dao.createOrUpdate(data);
			created = res.isCreated();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return created;
	}
	
	/**
	 * Members of the group whose role is not -1. A NULL role also fails the NOT test and is left
	 * out.
	 */
	public static List<GroupMember> getGroupMembersByGroupId(Context context, Integer groupId){
		List<GroupMember> res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<GroupMember, Integer> Dao = dbHelper.getGroupMemberDao();
			res = Dao.queryBuilder().where().eq("group_id", groupId).and().not().eq("role", -1).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static void addGroupMember(Context context, GroupMember data) {
		try {
			openDb(context);
			RuntimeExceptionDao<GroupMember, Integer> Dao = dbHelper.getGroupMemberDao();
			Dao.create(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static void updateGroupMember(Context context, GroupMember data) {
		try {
			openDb(context);
			RuntimeExceptionDao<GroupMember, Integer> Dao = dbHelper.getGroupMemberDao();
			Dao.update(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes every member row for the group. The catch takes any Exception, so DAO runtime errors
	 * are also swallowed here.
	 */
	public static void deleteGroupMembersByGroupId(Context context, Integer groupId){
		try {
			openDb(context);
			RuntimeExceptionDao<GroupMember, Integer> Dao = dbHelper.getGroupMemberDao();
			
	        DeleteBuilder<GroupMember, Integer> builder = Dao.deleteBuilder();
	        builder.where().eq("group_id", groupId);
	        builder.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

	public static void deleteGroupMember(Context context, GroupMember data){
		try {
			openDb(context);
			RuntimeExceptionDao<GroupMember, Integer> Dao = dbHelper.getGroupMemberDao();
			Dao.delete(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Removes only the row that matches both group_id and user_id.
	 */
	public static void deleteGroupMemberByUserId(Context context, Integer groupId, Integer userId){
		try {
			openDb(context);
			RuntimeExceptionDao<GroupMember, Integer> Dao = dbHelper.getGroupMemberDao();
			
	        DeleteBuilder<GroupMember, Integer> builder = Dao.deleteBuilder();
	        builder.where().eq("group_id", groupId).and().eq("user_id", userId);
	        builder.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike getGroupMembersByGroupId, the role is not filtered, so a role -1 row can be returned.
	 * The result is null when none match.
	 */
	public static GroupMember getGroupMemberByUserId(Context context, Integer groupId, Integer userId){
		GroupMember member = null;
		try {
			openDb(context);
			RuntimeExceptionDao<GroupMember, Integer> Dao = dbHelper.getGroupMemberDao();
			 
			member = Dao.queryBuilder().where().eq("user_id", userId).and().eq("group_id", groupId).queryForFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return member;
	}
	
	
	/**
	 * Deletes only the Group row. Member rows and conversations stay until they are removed with
	 * their own methods.
	 */
	public static void deleteGroupByGroupId(Context context, Integer groupId){
		try {
			openDb(context);
			RuntimeExceptionDao<Group, Integer> Dao = dbHelper.getGroupDao();
			Dao.deleteById(groupId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public static void deleteChannel(Context context, Channel data){
		// Sends the conversation broadcast before deleting the channel row.
		notifyConversationUpdate(context);
		try {
			openDb(context);
			RuntimeExceptionDao<Channel, Integer> Dao = dbHelper.getChannelDao();
			Dao.delete(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteConversation(Context context, Conversation data){
		notifyConversationUpdate(context);
		try {
			openDb(context);
			RuntimeExceptionDao<Conversation, Integer> Dao = dbHelper.getConversationDao();
			Dao.delete(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes only Category 1 conversations for this reference.
	 */
	public static void deleteP2PConversationByReferenceId(Context context, int referenceId){
		notifyConversationUpdate(context);
		try {
			openDb(context);
			RuntimeExceptionDao<Conversation, Integer> Dao = dbHelper.getConversationDao();
			
			DeleteBuilder<Conversation, Integer> builder =Dao.deleteBuilder();
			builder.where().eq("ReferenceId",referenceId).and().eq("Category", 1);
			builder.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes conversations for this reference in every category.
	 */
	public static void deleteConversationByReferenceId(Context context, int referenceId){
		notifyConversationUpdate(context);
		try {
			openDb(context);
			RuntimeExceptionDao<Conversation, Integer> Dao = dbHelper.getConversationDao();
		
			DeleteBuilder<Conversation, Integer> builder =Dao.deleteBuilder();
			builder.where().eq("ReferenceId",referenceId);
			builder.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts or updates by id. Unlike the conversation writers, it sends no broadcast.
	 */
	public static void addOrUpdatePriceQuote(Context context, PriceQuote data ) {
		try {
			openDb(context);
			RuntimeExceptionDao<PriceQuote, Integer> Dao = dbHelper.getPriceQuoteDao();
			Dao.createOrUpdate(data);

		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Newest timestamp first. A failed query returns an empty list.
	 */
	public static List<PriceQuote> getAllPriceQuotes(Context context){
		
		List<PriceQuote> res = new ArrayList<PriceQuote>();
		try {
			openDb(context);
			RuntimeExceptionDao<PriceQuote, Integer> Dao = dbHelper.getPriceQuoteDao();
			res= Dao.queryBuilder().orderBy("timestamp", false).query();		
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Loads every conversation with Unread above 0 and returns how many there are, not the sum of
	 * their Unread values. Two conversations with 3 and 5 unread give 2.
	 */
	public static int getUnreadConversationCount(Context context){
		int res = 0;
		try {
			openDb(context);
			RuntimeExceptionDao<Conversation, Integer> Dao = dbHelper.getConversationDao();
		
			QueryBuilder<Conversation, Integer> qb = Dao.queryBuilder();
			qb.where().gt("Unread",0);
			List<Conversation> c = qb.query();
			res = c.size();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Sends an intent with no extras through LocalBroadcastManager. Only receivers registered for
	 * this action within the process see it. No database is opened here.
	 */
	private static void notifyConversationUpdate(Context context){
		Intent i = new Intent("com.weltevia.ACTION_CONV_UPDATED");
		
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
	
	
	public static Channel getChannelById(Context context, int id){	
		Channel res = null;
		try {
			openDb(context);
			RuntimeExceptionDao<Channel, Integer> Dao = dbHelper.getChannelDao();
							res = Dao.queryForId(id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
	
	/**
	 * Returns every Channel row with no filter.
	 */
	public static List<Channel> getFollowedChannels(Context context){
		List<Channel> res = new ArrayList<Channel>();
		try {
			openDb(context);
			RuntimeExceptionDao<Channel, Integer> Dao = dbHelper.getChannelDao();
			res = Dao.queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * createOrUpdate decides between insert and update by id. No broadcast is sent.
	 */
	public static void addOrUpdateChannel(Context context, Channel data ) {
		try {
			openDb(context);
			RuntimeExceptionDao<Channel, Integer> Dao = dbHelper.getChannelDao();
			Dao.createOrUpdate(data);

		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
}
