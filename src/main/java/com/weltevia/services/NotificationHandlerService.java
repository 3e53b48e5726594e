/*
 * Handles a push message carried in an intent. For P2P, group and channel paths it fetches the
 * full message through MessagesApi and stores it locally, at most once per packet id. It then
 * updates the matching conversation and raises an app notification when something new was stored.
 * Any other intent goes straight to setResult, and handleMessage also ends by calling it. The
 * intent and push fields carry one intent's state between the helper methods. This relies on
 * IntentService handling one intent at a time on its worker thread.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.weltevia.R;
import com.weltevia.holders.PushMessage;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.MessagesApi;
import com.weltevia.network.response_models.MessagesData;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.NotificationHandlerStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.controllers.Polls;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.storage.models.polls.PollOption;
import com.weltevia.storage.models.polls.PollQuestion;
import com.weltevia.utilities.DateUtils;
import com.weltevia.utilities.LogUtil;
import com.weltevia.utilities.NotificationUtils;
import com.weltevia.utilities.StringHelper;
import com.weltevia.xmpp.models.CompanyMessageData;
import com.weltevia.xmpp.models.PollResponse;

import java.util.Date;
import java.util.List;

public class NotificationHandlerService extends IntentService
{

    public static final String ACTION_SYNC_UPDATED = "com.weltevia.broadcast.messages.sync.update";
    /**
     * Sent by setResult after each handled intent, whether or not a message was stored.
     */
    public static final String ACTION_SYNC_COMPLETED = "com.weltevia.broadcast.messages.synced";
    /**
     * Built in onCreate. Its calls return MessagesData directly, so each fetch blocks the
     * service's worker thread until the server answers.
     */
    MessagesApi messagesApi;
    UserPreferences pm = null;
    /**
     * Kept so setResult can release the wake lock of the intent that started this run.
     */
    Intent intent;
    /**
     * The current push, read by each handler method during the same onHandleIntent call.
     */
    private PushMessage push;
    private long max_timestamp;
    private long min_timestamp;


    public NotificationHandlerService()
    {
        // The name given here names the IntentService worker thread.
        super("MessagesSyncService");
    }

    public NotificationHandlerService(String name)
    {
        super(name);
    }

    @Override
    public void onCreate()
    {
        pm = new UserPreferences(getApplicationContext());
        RequestHelper requestHelper = new RequestHelper(getApplicationContext());
        // One API instance per service instance, reused for every intent this instance handles.
        messagesApi = requestHelper.getBuilder().create(MessagesApi.class);
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        this.intent = intent;
        // A missing or non-PushMessage "PUSH" extra yields null, and the intent is only completed.
        push = (PushMessage) intent.getSerializableExtra("PUSH");
        // Paths are compared ignoring case, so "group" and "Group" both reach handleGroupMessage.
        if (push != null && (push.getPath().equalsIgnoreCase("P2P") || push.getPath().equalsIgnoreCase("GROUP") || push.getPath().equalsIgnoreCase("CHANNEL")))
        {
            handleMessage();
        }
        else
        {
            // Even with nothing to do, the completion broadcast is sent and the wake lock
            // released.
            setResult();
        }
    }


    private void handleMessage()
    {
        // Network, parsing and number-format failures from the handlers are caught here, so
        // setResult below still runs.
        try
        {
            if (push.getPath().equalsIgnoreCase("P2P"))
            {
                handleP2PMessage();
            }
            else if (push.getPath().equalsIgnoreCase("GROUP"))
            {
                handleGroupMessage();
            }
            else if(push.getPath().equalsIgnoreCase("CHANNEL"))
            {
                handleChannelMessage();
            }
            else
            {
                handleNotificationMessage();
            }

        }
        catch (Exception e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        // Runs after the try block so the wake lock is released even when fetching or saving
        // failed.
        setResult();
    }

    private void handleNotificationMessage()
    {
    }

    private void handleChannelMessage()
    {
        MessagesData res = messagesApi.getChannelMessage(push.getMessageId());

        handleMessageResponse(res);
    }

    private void handleGroupMessage()
    {
        // A group push without a message id is a headline only. Nothing is fetched or stored, and
        // the notification is built from the push text itself.
        if (push.getMessageId() == null)
        {
            LogUtil.log("FCM | Group Headline : " + push.getMessage());

            NotificationUtils.triggerAppNotification(this, push.getMessage(), push.getPath(), push.getId());
        }
        else
        {
            MessagesData res = messagesApi.getGroupMessage(push.getMessageId());

            handleMessageResponse(res);
        }
    }

    private void handleP2PMessage()
    {
        MessagesData res = messagesApi.getP2PMessage(push.getMessageId());

        handleMessageResponse(res);
    }

    private void handleMessageResponse(MessagesData res)
    {
        // A notification is raised only when saveMessage returns true. A message whose packet id
        // is already stored, or one it rejects, stays silent.
        if (saveMessage(res))
        {
            NotificationUtils.triggerAppNotification(this, push.getMessage(), push.getPath(), push.getId());

        }
    }

    /**
     * Branches on the response type "chat", "group" or "channel", ignoring case. Each branch marks
     * the message with status 4, the server timestamp and the packet id. A message is stored only
     * when the packet id is non-null and no stored message has it. Returns true when something was
     * stored, and false for other types, duplicates or rejected messages.
     */
    private boolean saveMessage(MessagesData mData)
    {
        SSMessage m = mData.getMessage();
        String type = mData.getType();
        long millis = mData.getMillis();
        // Timestamps shorter than 13 digits are in seconds
        if (String.valueOf(millis).length() < 13)
            millis *= 1000;
        // For example, 1500000000 has 10 digits and becomes 1500000000000 ms, while a 13-digit
        // value is used as is.
        Date timestamp = new Date(millis);
        if (type.equalsIgnoreCase("chat"))
        {
            m.MessageStatus = 4;
            m.TimeStamp = timestamp;
            m.PacketId = mData.getPacketId();
            if (m.PacketId != null)
            {
                SSMessage existingMessage = DB.getMessageByPacketId(this, m.PacketId);
                if (existingMessage == null)
                {
                    // Type 7 bodies are poll questions in JSON. The question and its options are
                    // saved and true is returned here, so no chat message is added and no
                    // conversation is updated for them.
                    if(m.MessageType == 7){
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

                        PollQuestion pollQuestion = gson.fromJson(m.Body,PollQuestion.class);
                        List<PollOption> options = pollQuestion.getOptions();
                        // A question arriving with no options is stored already in the "answered"
                        // state.
                        if(options.size() == 0){
                            pollQuestion.setState("answered");
                        }

                        Polls.saveQuestion(NotificationHandlerService.this,pollQuestion);
                        for(PollOption option:options){
                            Polls.saveOption(NotificationHandlerService.this,option);
                        }
                        return true;
                    }
                    else if (m.MessageType == 8) {
                            Gson gson = new Gson();
                            PollResponse pollResp = gson.fromJson(m.Body,PollResponse.class);
                            PollQuestion pollQuestion = Polls.getPollQuestion(this,pollResp.getPollId());
                            if(pollQuestion != null){
                                pollQuestion.setState("answered");
                                String date =pollQuestion.getValidUntilStr();
                                pollQuestion.setValidUntil(DateUtils.getDateFromUtc2(date));
                                Polls.saveQuestion(NotificationHandlerService.this,pollQuestion);
                            }
                    }
                    // When the sender is the current user the message is outgoing, so the
                    // conversation partner is the recipient. Otherwise the partner is the sender.
                    // A non-numeric id makes parseInt throw, and handleMessage swallows the
                    // exception.
                    if (mData.getFrom().equalsIgnoreCase(String.valueOf(new UserPreferences(this).getId())))
                    {
                        m.setSenderId(mData.getTo());
                        m.setReferenceId(Integer.parseInt(mData.getTo()));
                        m.Incoming = false;
                    }
                    else
                    {
                        m.setSenderId(mData.getFrom());
                        m.setReferenceId(Integer.parseInt(mData.getFrom()));
                        m.Incoming = true;
                    }

                    // Only positive partner ids are stored; other ids fall through to return
                    // false.
                    if (Integer.parseInt(m.getSenderId()) > 0)
                    {
                        DB.addMessage(this, m);
                        Conversation c = DB.getP2PConversationByUserId(this, Integer.parseInt(m.getSenderId()));
                        int direction;
                        // The direction resource tells StringHelper whether to phrase the
                        // conversation preview as received or sent.
                        if (m.Incoming)
                            direction = R.string.conversation_last_message_received;
                        else
                            direction = R.string.conversation_last_message_sent;
                        String lastMessage = StringHelper.getLastMessage(this, m.MessageType, direction, m.Body);
                        if (c != null)
                        {
                            c.LastMessage = lastMessage;
                            c.TimeStamp = timestamp;
                            c.Incoming = m.Incoming;
                            // Each stored incoming P2P message adds one to the unread count.
                            if (m.Incoming)
                                c.Unread = c.Unread + 1;
                            DB.updateConversation(this, c);
                        }
                        else
                        {
                            // A new P2P conversation starts with 1 unread for an incoming message
                            // and 0 for an outgoing one.
                            c = new Conversation(null, Conversation.CATEGORIES.P2P, Integer.valueOf(m.getSenderId()), Boolean.valueOf(m.Incoming), lastMessage, timestamp, m.Incoming ? 1 : 0);
                            DB.addConversation(this, c);
                        }
                        LogUtil.log("Notif Handler: Saved Message : " + new Gson().toJson(m));
                        LogUtil.log("Notif Handler: Saved Convo : " + new Gson().toJson(c));
                        return true;
                    }
                }
            }
        }
        else if (type.equalsIgnoreCase("group"))
        {
            // Group messages reference the group id under category 2. The sender is the payload's
            // user id in both directions.
            int groupId = mData.getGroupId();
            String userId = String.valueOf(mData.getUserId());
            m.MessageStatus = 4;
            m.TimeStamp = timestamp;
            m.PacketId = mData.getPacketId();
            m.setReferenceId(groupId);
            m.setCategory(2);
            if (m.PacketId != null)
            {
                SSMessage existingMessage = DB.getMessageByPacketId(this, m.PacketId);
                if (existingMessage == null)
                {
                    // Both branches set the same sender; only Incoming differs. The message counts
                    // as outgoing when the user id equals the current user's id.
                    if (userId.equalsIgnoreCase(String.valueOf(new UserPreferences(this).getId())))
                    {
                        m.setSenderId(userId);
                        m.Incoming = false;
                    }
                    else
                    {
                        m.setSenderId(userId);
                        m.Incoming = true;
                    }
                    DB.addMessage(this, m);
                    Conversation c = DB.getConversationByReferenceId(this, Conversation.CATEGORIES.GROUP, m.getReferenceId());
                    int direction;
                    if (m.Incoming)
                        direction = R.string.conversation_last_message_received;
                    else
                        direction = R.string.conversation_last_message_sent;
                    String lastMessage = StringHelper.getLastMessage(this, m.MessageType, direction, m.Body);
                    if (c != null)
                    {
                        c.LastMessage = lastMessage;
                        c.TimeStamp = timestamp;
                        c.Incoming = m.Incoming;
                        // Unlike P2P, a group conversation's unread count is reset to 0 on every
                        // stored message.
                        c.Unread = 0;
                        DB.updateConversation(this, c);
                    }
                    else
                    {
                        // The conversation is created from the preview and group id only, so its
                        // timestamp is set afterwards.
                        c = new Conversation(lastMessage, groupId);
                        c.TimeStamp = timestamp;
                        DB.addConversation(this, c);
                    }
                    LogUtil.log("Conv Updated: " + c);
                    return true;
                }
            }
        }
        else if (type.equalsIgnoreCase("channel"))
        {
            // Text (type 1) and image (type 2) bodies are wrapped in CompanyMessageData and
            // re-serialised. The stored body of those types is therefore JSON holding the original
            // string. Other types keep their raw body.
            CompanyMessageData cMessage = new CompanyMessageData();
            if (m.MessageType == 1)
            {
                cMessage.setText(m.Body);
                m.Body = new Gson().toJson(cMessage);
            }
            else if (m.MessageType == 2)
            {
                cMessage.setImageUrl(m.Body);
                m.Body = new Gson().toJson(cMessage);
            }

            m.MessageStatus = 4;
            m.TimeStamp = timestamp;
            m.setCategory(5);
            m.setReferenceId(mData.getChannelId());
            m.PacketId = mData.getPacketId();
            // The incoming flag is the inverse of the response's outgoing flag.
            m.Incoming = !mData.isChanelOutgoing();

            // Channel messages also need a positive channel id. No conversation is created or
            // updated for them.
            if (m.PacketId != null && m.getReferenceId() > 0)
            {
                SSMessage existingMessage = DB.getMessageByPacketId(this, m.PacketId);
                if (existingMessage == null)
                {
                    DB.addMessage(this, m);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Broadcasts completion app-wide with sendBroadcast, then releases the wake lock held since
     * the starting receiver launched this service. Release belongs last, after all work for the
     * intent.
     */
    private void setResult()
    {
        Intent i = new Intent(ACTION_SYNC_COMPLETED);
        sendBroadcast(i);
        NotificationHandlerStarterReceiver.completeWakefulIntent(intent);
    }


}
