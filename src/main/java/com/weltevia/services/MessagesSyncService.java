/*
 * Pulls message history between two timestamps from the server one page at a time and stores each
 * message locally according to its category. Person-to-person, group and channel messages go
 * through saveP2PChat, saveGroupChat and saveChannelChat. The first two also create or update the
 * matching conversation, and poll messages update stored poll questions. After each message,
 * whether it saved or not, a progress broadcast carries the running count and the server total. A
 * completion broadcast and the release of the wakeful intent follow, even when fetching failed.
 * The network call is synchronous and runs on the IntentService worker thread.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.weltevia.R;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.MessagesApi;
import com.weltevia.network.response_models.MessagesDataV3;
import com.weltevia.network.response_models.MessagesResponseV3;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.MessagesSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.controllers.Polls;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.storage.models.polls.PollOption;
import com.weltevia.storage.models.polls.PollQuestion;
import com.weltevia.utilities.DateUtils;
import com.weltevia.utilities.LogUtil;
import com.weltevia.utilities.StringHelper;
import com.weltevia.xmpp.models.CompanyMessageData;
import com.weltevia.xmpp.models.PollResponse;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MessagesSyncService extends IntentService{

	public static final String ACTION_SYNC_COMPLETED = "com.weltevia.broadcast.messages.synced";
    public static final String ACTION_SYNC_UPDATED = "com.weltevia.broadcast.messages.sync.update";
    UserPreferences pm = null;
	MessagesApi messagesApi;
	Intent intent;
	private List<MessagesDataV3> messages;
	/**
	 * A running count of messages handled across all pages; it is reset for each intent.
	 */
	private int count = 0;
	/**
	 * The total reported by the most recent page, used as the denominator in progress broadcasts.
	 */
	private int total;
	/**
	 * The bounds are kept in seconds, which is the unit sent to the server.
	 */
	private long min_timestamp;
	private long max_timestamp;

	public MessagesSyncService() {
		super("MessagesSyncService");
	}

	public MessagesSyncService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		pm = new UserPreferences(getApplicationContext());
		messagesApi = new RequestHelper(getApplicationContext()).getBuilder().create(MessagesApi.class);
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		this.intent = intent;
		count = 0;
		// The extras are in milliseconds, so 1500000000123 becomes 1500000000. A missing extra
		// becomes 0.
		min_timestamp = intent.getLongExtra("min_timestamp", 0L) / 1000;
		max_timestamp = intent.getLongExtra("max_timestamp", 0L) / 1000;
		try{
			messages = getMessages();
		}
		catch (Exception e){
			LogUtil.log("MessagesSyncService : Getting from server" + e.getMessage());
			setResult();
			return;
		}
		setResult();
	}

	/**
	 * A failure on one message is logged and skipped, and the count still increases, so progress
	 * can reach the total.
	 */
	private void saveMessages(List<MessagesDataV3> messages){
		for(MessagesDataV3 m : messages){
			try{
				saveMessage(m);
			}
			catch(Exception e){
				LogUtil.log("MessageSyncService : Error Saving to db: " + e.getMessage());
			}

			notifyUpdate(++count, total);
		}
	}

	/**
	 * Categories are compared ignoring case, and unknown ones are logged and dropped. A null
	 * category throws, and saveMessages catches and logs it.
	 */
	private void saveMessage(MessagesDataV3 mData){
		LogUtil.log("Retrieval Processing : " + mData);
		String category = mData.getCategory();

		if(category.equalsIgnoreCase("message")){
			saveP2PChat(mData);
		}
		else if(category.equalsIgnoreCase("chat_group_message")){
			saveGroupChat(mData);
		}
		else if(category.equalsIgnoreCase("channel_message")){
			saveChannelChat(mData);
		}
		else LogUtil.log("Saving message, unknown category.: " + mData);
	}

	private void saveP2PChat(MessagesDataV3 mData){
		// The server sends seconds. The 1000L factor gives milliseconds in long arithmetic for the
		// Date.
		Date timestamp = new Date(mData.getSeconds() * 1000L);
		SSMessage m = new SSMessage();
		m.MessageType = mData.getMessageType();
		m.MessageStatus = 4;
		m.TimeStamp = timestamp;
		m.PacketId = mData.getPacketId();
		m.Body = mData.getBody();

		// Messages without a packet id, or whose packet id is already stored, are skipped, so
		// syncing the same range again adds no duplicates.
		if(m.PacketId != null){
			SSMessage existingMessage = DB.getMessageByPacketId(this, m.PacketId);
			if(existingMessage == null){
				LogUtil.log("Message doesn't exist. Creating");
				// In this branch the body is JSON for a PollQuestion, and only the poll and its
				// options are saved; no SSMessage row is added. A poll with no options is marked
				// answered at once.
				if(m.MessageType == 7){									// Handle Polls
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
					PollQuestion pollQuestion = gson.fromJson(m.Body, PollQuestion.class);
					List<PollOption> options = pollQuestion.getOptions();
					if(options.size() == 0) pollQuestion.setState("answered");
					Polls.saveQuestion(this, pollQuestion);

					for(PollOption option : options){
						Polls.saveOption(this, option);
					}

				}else{
					// A poll response marks its question answered and re-parses the question's
					// valid-until string before saving it. The message itself is then stored like
					// any other.
					if(m.MessageType == 8){
						PollResponse pollResponse = new Gson().fromJson(m.Body, PollResponse.class);
						PollQuestion question = Polls.getPollQuestion(this, pollResponse.getPollId());
						if(question != null){
							question.setState("answered");
							String date = question.getValidUntilStr();
							question.setValidUntil(DateUtils.getDateFromUtc2(date));
							Polls.saveQuestion(this, question);
						}
					}
					// The conversation partner is whoever is not the current user. If the user's
					// id is 12 and a message goes from "12" to "34", the sender id becomes "34"
					// and the message is outgoing.
					if(mData.getFrom().equalsIgnoreCase(String.valueOf(new UserPreferences(this).getId()))){
						m.setSenderId(mData.getTo());
						// A non-numeric id throws here; saveMessages catches and logs it.
						m.setReferenceId(Integer.parseInt(mData.getTo()));
						m.Incoming = false;
					}
					else{
						m.setSenderId(mData.getFrom());
						m.setReferenceId(Integer.parseInt(mData.getFrom()));
						m.Incoming = true;
					}

					// Only partners with a positive id are stored, along with their conversation.
					if(Integer.parseInt(m.getSenderId()) > 0){
						DB.addMessage(this, m);
						Conversation c = DB.getP2PConversationByUserId(this, Integer.parseInt(m.getSenderId()));
						// The preview text uses the received or sent template, depending on
						// direction.
						String lastMessage = StringHelper.getLastMessage(this, m.MessageType, m.Incoming ? R.string.conversation_last_message_received : R.string.conversation_last_message_sent, m.Body);
						if(c != null){
							c.LastMessage = lastMessage;
							c.TimeStamp = timestamp;
							c.Incoming = m.Incoming;
							// Synced messages do not count as unread, so the counter is reset.
							c.Unread = 0;
							DB.updateConversation(this, c);
						}
						else{
							c = new Conversation(null,
												 1,
												 Integer.valueOf(m.getSenderId()),
												 m.Incoming,
												 lastMessage,
												 timestamp,
												 0);
							DB.addConversation(this, c);
						}
					}
				}
			}
		}
	}

	/**
	 * Group messages use the group id as reference id and category 2. The sender is always the
	 * group member, and only Incoming depends on whether that member is the current user.
	 */
	private void saveGroupChat(MessagesDataV3 mData){
		Date timestamp = new Date(mData.getSeconds() * 1000L);

		int groupId = mData.getGroupId();
		String userId = String.valueOf(mData.getGroupMemberId());
		SSMessage m = new SSMessage();
		m.MessageType = mData.getMessageType();
		m.MessageStatus = 4;
		m.TimeStamp = timestamp;
		m.PacketId = mData.getPacketId();
		m.setReferenceId(groupId);
		m.setCategory(2);
		m.Body = mData.getBody();

		if(m.PacketId != null){
			SSMessage existingMessage = DB.getMessageByPacketId(this, m.PacketId);
			if(existingMessage == null){
				LogUtil.log("Message doesn't exist. Creating");
				if(userId.equalsIgnoreCase(String.valueOf(new UserPreferences(this).getId()))){
					m.setSenderId(userId);
					m.Incoming = false;
				}
				else{
					m.setSenderId(userId);
					m.Incoming = true;
				}

				DB.addMessage(this, m);
				// The conversation is found by group category and group id, not by sender.
				Conversation c = DB.getConversationByReferenceId(this, Conversation.CATEGORIES.GROUP, m.getReferenceId());
				String lastMessage = StringHelper.getLastMessage(this, m.MessageType, m.Incoming ? R.string.conversation_last_message_received : R.string.conversation_last_message_sent, m.Body);
				if(c != null){
					c.LastMessage = lastMessage;
					c.TimeStamp = timestamp;
					c.Incoming = m.Incoming;
					c.Unread = 0;
					DB.updateConversation(this, c);
				}
				else{
					c = new Conversation(lastMessage, groupId);
					c.TimeStamp = timestamp;
					DB.addConversation(this, c);
				}

				LogUtil.log("Conv Updated: " + c);
			}
		}
	}

	/**
	 * Channel messages of type 1 and 2 wrap the raw body as text or as an image URL in a
	 * CompanyMessageData JSON object; other types keep the raw body. No conversation is touched.
	 */
	private void saveChannelChat(MessagesDataV3 mData){
		Date timestamp = new Date(mData.getSeconds() * 1000L);
		CompanyMessageData cMessage = new CompanyMessageData();
		SSMessage m = new SSMessage();
		m.MessageType = mData.getMessageType();
		m.Body = mData.getBody();
		if(mData.getMessageType() == 1){
			cMessage.setText(mData.getBody());
			m.Body = new Gson().toJson(cMessage);
		}
		else if(mData.getMessageType() == 2){
			cMessage.setImageUrl(mData.getBody());
			m.Body = new Gson().toJson(cMessage);
		}
		m.MessageStatus = 4;
		m.TimeStamp = timestamp;
		m.setCategory(5);
		m.setReferenceId(mData.getChannelId());
		m.PacketId = mData.getPacketId();
		// The server flags outgoing channel messages, so Incoming is the inverse of that flag.
		m.Incoming = !mData.isChanelOutgoing();

		// A row is added only when there is a packet id, the channel id is positive and the
		// message is not stored yet.
		if((m.PacketId != null) && (m.getReferenceId() > 0)){
			SSMessage existingMessage = DB.getMessageByPacketId(this, m.PacketId);
			if(existingMessage == null){
				LogUtil.log("Message doesn't exist. Creating");
				DB.addMessage(this, m);
			}
		}
	}

	/**
	 * Pages are requested from the offset reached so far until the summed counts reach the total.
	 * With a total of 250 and pages of 100, 100 and 50, the offsets are 0, 100 and 200, and the
	 * loop stops at 250.
	 */
	private List<MessagesDataV3> getMessages(){
		String[] categories = {"message", "chat_group_message", "channel_message"};
		Integer[] messageTypes = {1, 2, 3, 5, 6, 7, 8};
		int fromIndex = 0;
		int pagination = 0;
		MessagesResponseV3 receivedMessages;
		while(true) {
			// Every page asks for all three categories and the same list of message types.
			receivedMessages = messagesApi.getMessages(Arrays.asList(categories), Arrays.asList(messageTypes), fromIndex, min_timestamp, max_timestamp);
			total = receivedMessages.getTotal();
			pagination += receivedMessages.getCount();
			saveMessages(receivedMessages.getMessages());
			// Each page is saved before the next request, so progress broadcasts arrive while
			// paging.
			if(pagination >= total) break;
			fromIndex+=receivedMessages.getCount();
		}
		return messages;
	}

	private void setResult(){
		Intent i = new Intent(ACTION_SYNC_COMPLETED);
		sendBroadcast(i);
		MessagesSyncStarterReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Progress goes out as a global broadcast with "current" and "total" extras.
	 */
	private void notifyUpdate(int current, int total){
		Intent intent = new Intent(ACTION_SYNC_UPDATED);
		intent.putExtra("current",current);
		intent.putExtra("total",total);
		sendBroadcast(intent);
	}
}
