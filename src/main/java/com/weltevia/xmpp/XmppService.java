/*
 * Keeps one XMPP client connection alive for the logged-in user inside an Android bound service,
 * and links it to the local database and to broadcasts for the rest of the app. onCreate loads the
 * credentials and calls reconnect, which builds a new connection on a worker thread. Once that
 * connection exists, the creation listener logs in, registers extension parsers and packet
 * listeners, asks for last-seen times of roster contacts and replays queued packets. The send
 * methods write conversation and message rows, then go through sendPacket, which queues raw XML
 * while offline. Incoming listeners move message status from 1 at write to 2 on a server-received
 * receipt and 3 on a received receipt, update contacts and broadcast the changes. A 60-second ping
 * cycle and 10-second delivery timers call reconnect when an expected answer does not arrive.
 */
package com.weltevia.xmpp;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.weltevia.R;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.OembedPassthrough;
import com.weltevia.receivers.ProfileSyncStarterReceiver;
import com.weltevia.receivers.SingleChannelSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.PendingPacket;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.utilities.DateUtils;
import com.weltevia.utilities.DeveloperControl;
import com.weltevia.utilities.LogUtil;
import com.weltevia.utilities.MessageInterceptorUtil;
import com.weltevia.utilities.NotificationUtils;
import com.weltevia.utilities.StringHelper;
import com.weltevia.xmpp.models.CompanyMessage;
import com.weltevia.xmpp.models.CompanyMessageData;
import com.weltevia.xmpp.packet_extensions.EventExtension;
import com.weltevia.xmpp.packet_extensions.HeadlineTypeExtension;
import com.weltevia.xmpp.packet_extensions.PingExtension;
import com.weltevia.xmpp.packet_extensions.ProfileUpdateExtension;
import com.weltevia.xmpp.packet_extensions.ReadReceiptExtension;
import com.weltevia.xmpp.packet_extensions.SenderExtension;
import com.weltevia.xmpp.packet_extensions.TimestampExtension;
import com.weltevia.xmpp.packet_extensions.TimestampExtensionProvider;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.LastActivity;
import org.jivesoftware.smackx.packet.MultipleAddresses;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmppService extends Service {
    /**
     * Returned from onBind. XmppBinder.getService hands bound clients this service instance, so
     * they can call the send methods directly.
     */
    private final IBinder binder = new XmppBinder();
    /**
     * These are static so other classes can build addresses. onCreate fills them in; until then
     * they hold their initializers.
     */
    public static String SERVER = "";
    public static String GROUP_SERVER = "";
    public static String CHANNEL_SERVER = "";
    public static String JID = "";
    /**
     * The connection settings are filled in onCreate from UserPreferences and DeveloperControl.
     * initializeXmpp and the login thread read them.
     */
    private String HOST = "";
    private int PORT = 5222;
    private String USERNAME = "";
    private String PASSWORD = "";
    private String RESOURCE = "";
    /**
     * Replaced on every initializeXmpp call and set to null when connect fails. sendPacket treats
     * null or disconnected as offline.
     */
    private XMPPConnection xmppConnection = null;
    /**
     * Set after login and read by getCurrentRosterPresence, so it must not be used before a
     * session is set up.
     */
    private Roster roster;
    /**
     * Created once by recheckConnection and restarted on each call. onDestroy cancels it.
     */
    private CountDownTimer recheckTimer;
    /**
     * Language code of the device locale at creation. The outgoing messages built here pass it to
     * setLanguage.
     */
    private String lang;
    /**
     * Calls reconnect nine seconds after start; the 1.5-second ticks do nothing. The
     * packet-sending listener starts it when an unavailable presence without a sender goes out,
     * and initializeXmpp and onDestroy cancel it.
     */
    CountDownTimer cdtRestartDelayed = new CountDownTimer(9000, 1500) {
        public void onTick(long sec) {
        }

        public void onFinish() {
            reconnect();
        }
    };
    /**
     * Runs when a connection is created. Login and setup run on a new thread so this callback
     * returns at once. The order inside matters: providers are registered before listeners that
     * cast parsed extensions, the roster is read before getCurrentRosterPresence uses it, and
     * listeners are in place before processPendingQueue replays packets whose receipts they
     * handle.
     */
    ConnectionCreationListener connectionCreationListener = new ConnectionCreationListener() {
        @Override
        public void connectionCreated(Connection connection) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // If the connection is no longer up when the thread runs, setup is skipped and
                    // nothing is broadcast.
                    if (xmppConnection.isConnected()) {
                        try {
                            xmppConnection.login(USERNAME, PASSWORD, RESOURCE);
                            registerProviders();
                            setPacketListeners();
                            roster = xmppConnection.getRoster();
                            roster.addRosterListener(rosterListener);
                            getCurrentRosterPresence();
                            processPendingQueue();
                            // Tells local receivers that the session is ready. It is sent only
                            // after the pending queue has been replayed.
                            Intent i = new Intent("com.weltevia.ACTION_XMPP_CONNECTED");
                            LocalBroadcastManager.getInstance(XmppService.this).sendBroadcast(i);
                        } catch (XMPPException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // The thread only starts while a connection object exists. If connectToXMPP has nulled
            // the field, nothing runs.
            if (xmppConnection != null) {
                t.start();
            }

        }
    };
    /**
     * Only presence changes are handled; roster add, update and delete events are ignored.
     */
    RosterListener rosterListener = new RosterListener() {
        @Override
        public void entriesAdded(Collection<String> collection) {

        }

        @Override
        public void entriesUpdated(Collection<String> collection) {

        }

        @Override
        public void entriesDeleted(Collection<String> collection) {

        }

        @Override
        public void presenceChanged(Presence presence) {
            String username = presence.getFrom().split("@")[0];
            User c = DB.getContactById(XmppService.this, Integer.valueOf(username));
            Date now = new Date();
            long seconds = now.getTime() / 1000;
            if (c != null) {
                // Any presence that is not available counts as going offline and
                // stamps the current time.
                if (presence.isAvailable()) {
                    // A contact whose LastSeen already reads Online is not written again.
                    // Otherwise the localized online text and 999999999 as the active-before value
                    // are stored.
                    if (!c.LastSeen.equals("Online")) {
                        c.LastSeen = getString(R.string.messaging_presence_online);
                        c.setActiveBefore(999999999);
                        DB.updateContact(XmppService.this, c);
                    }
                } else {
                    c.LastSeen = DateUtils.getDateString(XmppService.this, now);
                    // The offline time is stored as seconds since a fixed base of 1433174893
                    // seconds. A current time of 1433175893 gives a delta of 1000.
                    int delta = (int) (seconds - 1433174893L);
                    c.setActiveBefore(delta);
                    DB.updateContact(XmppService.this, c);
                }
                // The broadcast goes out for every known contact, even when the online branch
                // skipped the database write.
                Intent intent = new Intent("PresenceChanged");
                intent.putExtra("CombinedPhoneNumber", username);
                intent.putExtra("LastSeen", c.LastSeen);
                LocalBroadcastManager.getInstance(XmppService.this).sendBroadcast(intent);
            }
        }
    };
    /**
     * Logs error-type messages and the stored message with the same packet id. The stored row is
     * not changed here.
     */
    PacketListener errorListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            LogUtil.log("Error: " + packet.toXML());
            String packetId = packet.getPacketID();
            String from = packet.getFrom();
            TimestampExtension extension = (TimestampExtension) packet.getExtension("timestamp", "jabber:client");
            SSMessage m = DB.getMessageByPacketId(XmppService.this, packetId);
            if (m != null) {
                if (m.MessageStatus < 2) {

                }
            }
            LogUtil.log("Failed Sending: " + m);
        }
    };
    /**
     * Handles chat-type messages. A composing or paused chat-state extension becomes a chat-state
     * broadcast, and anything else is treated as a content message. Composing wins when both are
     * present.
     */
    PacketListener chatListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            String id = message.getPacketID();
            String from = message.getFrom();
            PacketExtension composingExtension = packet.getExtension("composing", "http://jabber.org/protocol/chatstates");
            PacketExtension pausedExtension = packet.getExtension("paused", "http://jabber.org/protocol/chatstates");
            if (composingExtension != null) {
                ChatStateExtension extension = (ChatStateExtension) composingExtension;
                String fromName = StringUtils.parseBareAddress(message.getFrom()).split("@")[0];
                Intent i = new Intent("com.weltevia.ACTION_XMPP_CHAT_STATE");
                i.putExtra("USER_ID", fromName);
                i.putExtra("CHAT_STATE", "COMPOSING");
                LocalBroadcastManager.getInstance(XmppService.this).sendBroadcast(i);
            } else if (pausedExtension != null) {
                ChatStateExtension extension = (ChatStateExtension) pausedExtension;
                String fromName = StringUtils.parseBareAddress(message.getFrom()).split("@")[0];
                Intent i = new Intent("com.weltevia.ACTION_XMPP_CHAT_STATE");
                i.putExtra("USER_ID", fromName);
                i.putExtra("CHAT_STATE", "PAUSED");
                LocalBroadcastManager.getInstance(XmppService.this).sendBroadcast(i);
            } else {
                LogUtil.log("P2PChat : " + packet.toXML());
                // Only messages that request a receipt are processed; the others are only logged.
                // The acknowledgement goes out before the body is parsed, so a body that is not
                // valid JSON is still acknowledged and then dropped.
                PacketExtension receiptsRequested = message.getExtension("request", "urn:xmpp:receipts");
                if (receiptsRequested != null) {
                    // sendAck echoes the incoming id and replies to the full sender address,
                    // resource included.
                    sendAck(id, from);
                    TimestampExtension timestamp = (TimestampExtension) packet.getExtension("timestamp", "jabber:client");
                    if (message.getBody() != null) {
                        String fromName = StringUtils.parseBareAddress(message.getFrom()).split("@")[0];
                        try {
                            // The body is JSON with MessageType and Body keys, the same shape the
                            // send methods build, for example {"MessageType":1,"Body":"hi"}. The
                            // server timestamp is used when present, otherwise the local time.
                            JSONObject jObj = new JSONObject(message.getBody());
                            int messageType = jObj.getInt("MessageType");
                            String body = jObj.getString("Body");
                            MessageInterceptorUtil.handleNewMessage(XmppService.this, id, body, messageType, fromName, timestamp != null ? timestamp.getTimestamp() : new Date(), false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };
    PacketListener iqErrorListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
        }
    };
    /**
     * Handles IQ results, but only replies to getLastSeen are used. getLastSeen sets the packet id
     * to the queried JID, so a result whose id equals its sender is the last-activity reply for
     * that contact.
     */
    PacketListener iqResultListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            IQ iq = (IQ) packet;
            String result = iq.getChildElementXML();
            String from = iq.getFrom();
            // Results without a sender are ignored before any splitting.
            if (from == null) {
                return;
            }
            String fromCombinedPhoneNumber = from.split("@")[0];
            String id = iq.getPacketID();
            if (id.equals(from)) {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        // Server XML must not pull in doctypes or external entities
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                    }
                    // The feature call sits in its own try because a parser may not support it.
                    // Entity references are kept unexpanded either way.
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputSource is = new InputSource(new StringReader(result));
                    // Each top-level node of the child element must carry a seconds attribute. A
                    // missing attribute or a non-numeric value throws, and the catch below drops
                    // the reply.
                    NodeList nodeList = db.parse(is).getChildNodes();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        String seconds = nodeList.item(i).getAttributes().getNamedItem("seconds").getNodeValue();
                        int iSeconds = Integer.parseInt(seconds);
                        User c = DB.getContactById(XmppService.this, Integer.valueOf(fromCombinedPhoneNumber));
                        if (c != null) {
                            // The active-before value is reset to 999999999 first and only
                            // replaced when the contact has been idle.
                            c.setActiveBefore(999999999);
                            String LastSeen;
                            // Zero or negative idle seconds mean online. Otherwise the last-seen
                            // moment is now minus the idle time: 120 idle seconds give a time two
                            // minutes ago. The same fixed base as in presenceChanged turns that
                            // moment into the stored delta.
                            if (iSeconds <= 0) {
                                LastSeen = "Online";
                            } else {
                                Calendar cal = Calendar.getInstance();
                                cal.add(Calendar.SECOND, Integer.parseInt(seconds) * -1);
                                Date date = new Date(cal.getTimeInMillis());
                                LastSeen = DateUtils.getDateString(XmppService.this, date);
                                int delta = (int) (date.getTime() / 1000 - 1433174893L);
                                c.setActiveBefore(delta);
                            }
                            // Only a changed last-seen text is written and broadcast. When the
                            // text matches, the active-before value set above is not saved.
                            if (!c.LastSeen.equals(LastSeen)) {
                                c.LastSeen = LastSeen;
                                DB.updateContact(XmppService.this, c);
                                Intent intent = new Intent("PresenceChanged");
                                intent.putExtra("CombinedPhoneNumber", c.CombinedPhoneNumber);
                                intent.putExtra("LastSeen", LastSeen);
                                LocalBroadcastManager.getInstance(XmppService.this).sendBroadcast(intent);
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Handles server-received receipts. A receipt from the multicast domain goes to every row
     * sharing the packet id, because sendMultiCastMessage stores one row per recipient with the
     * same id. Any other sender updates the single matching row.
     */
    PacketListener serverReceivedListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            LogUtil.log("Sent Report : " + packet.toXML());
            String packetId = packet.getPacketID();
            String from = packet.getFrom();
            TimestampExtension timestamp = (TimestampExtension) packet.getExtension("timestamp", "jabber:client");
            if (from.equalsIgnoreCase("multicast.chat.example")) {
                List<SSMessage> messages = DB.getMessagesByPacketId(XmppService.this, packetId);
                for (SSMessage m : messages) {
                    if (m != null) {
                        // Only rows below status 2 are raised to 2, so a late server receipt never
                        // lowers a row already at 3. The server timestamp replaces the local send
                        // time when present.
                        if (m.MessageStatus < 2) {
                            m.MessageStatus = 2;
                            if (timestamp != null) {
                                m.TimeStamp = timestamp.getTimestamp();
                            }
                            DB.updateMessage(XmppService.this, m);
                            Intent i = new Intent("com.weltevia.ACTION.DELIVERY.REPORT");
                            // Both extras carry the same reference id, so receivers for direct and
                            // group chats can each read their own key.
                            i.putExtra("PhoneNumber", m.getReferenceId());
                            i.putExtra("GroupId", m.getReferenceId());
                            i.putExtra("PacketId", m.PacketId);
                            if (from.contains("company.chat.example")) {
                                i.putExtra("CHANNEL_ID", m.getReferenceId());
                            }
                            LocalBroadcastManager.getInstance(XmppService.this).sendBroadcast(i);
                        }
                    }
                }
            } else {
                SSMessage m = DB.getMessageByPacketId(XmppService.this, packetId);
                if (m != null) {
                    if (m.MessageStatus < 2) {
                        m.MessageStatus = 2;
                        if (timestamp != null) {
                            m.TimeStamp = timestamp.getTimestamp();
                        }
                        DB.updateMessage(XmppService.this, m);
                        Intent i = new Intent("com.weltevia.ACTION.DELIVERY.REPORT");
                        i.putExtra("PhoneNumber", m.getReferenceId());
                        i.putExtra("GroupId", m.getReferenceId());
                        i.putExtra("PacketId", m.PacketId);
                        if (from.contains("company.chat.example")) {
                            i.putExtra("CHANNEL_ID", m.getReferenceId());
                        }
                        LocalBroadcastManager.getInstance(XmppService.this).sendBroadcast(i);
                    }
                }
            }
        }
    };
    /**
     * Handles received receipts from the recipient. The row is found by packet id and the sender's
     * local part, then set to status 3 whatever its current status.
     */
    PacketListener targetReceivedListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            LogUtil.log("Delivered Report : " + packet.toXML());
            String packetId = packet.getPacketID();
            String from = packet.getFrom().split("@")[0];
            SSMessage m = DB.getMessageByPacketId(XmppService.this, packetId, from);
            if (m != null) {
                m.MessageStatus = 3;
                DB.updateMessage(XmppService.this, m);
                Intent i = new Intent("com.weltevia.ACTION.DELIVERY.REPORT");
                i.putExtra("PhoneNumber", m.getReferenceId());
                i.putExtra("PacketId", m.PacketId);
                LocalBroadcastManager.getInstance(XmppService.this).sendBroadcast(i);
            }
        }
    };
    /**
     * Acts only when the read-reports preference is on and the message is not an error.
     * DB.updateReadStatus returns a count, and the broadcast goes out only when that count is
     * above zero.
     */
    PacketListener targetReadListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            LogUtil.log("Read Report : " + packet.toXML());
            if (new UserPreferences(XmppService.this).getReadReports()) {
                Message msg = (Message) packet;
                if (msg.getType() != Message.Type.error) {
                    String from = packet.getFrom().split("@")[0];
                    int count = DB.updateReadStatus(XmppService.this, from);
                    if (count > 0) {
                        Intent i = new Intent("com.weltevia.ACTION.READ.REPORT");
                        i.putExtra("PhoneNumber", from);
                        LocalBroadcastManager.getInstance(XmppService.this).sendBroadcast(i);
                    }
                }
            }
        }
    };
    /**
     * Sets the pingReceived flag that trackPingDelivery checks ten seconds after ping. apply
     * writes to disk later, but the in-memory value is visible to the next read at once.
     */
    PacketListener pingListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            SharedPreferences.Editor prefEditor = XmppService.this.getSharedPreferences(XmppService.this.getPackageName(), MODE_PRIVATE).edit();
            prefEditor.putBoolean("pingReceived", true);
            prefEditor.apply();
        }
    };
    /**
     * A profile packet from a contact starts a profile sync for that user id through an explicit
     * broadcast to ProfileSyncStarterReceiver. Error-type packets are ignored.
     */
    PacketListener profileUpdateListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            Message m = (Message) packet;
            Message.Type type = m.getType();
            if (type != Message.Type.error) {
                String from = packet.getFrom().split("@")[0];
                Intent i = new Intent(XmppService.this, ProfileSyncStarterReceiver.class);
                i.putExtra("uid", from);
                sendBroadcast(i);
            }
        }
    };
    /**
     * Headline messages are processed only when they come from the bare company domain. Headlines
     * from any other sender are only logged.
     */
    private PacketListener groupChatHeadlineListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            LogUtil.log("Headline : " + packet.toXML());
            if (packet.getFrom().equalsIgnoreCase("company.chat.example")) {
                processCompanyFeed(packet);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UserPreferences pm = new UserPreferences(this);
        USERNAME = String.valueOf(pm.getId());
        PASSWORD = pm.getPassword();
        RESOURCE = pm.getResource();
        HOST = DeveloperControl.getEjabberdHost(this);
        // 5222 is the standard XMPP client port.
        PORT = 5222;
        SERVER = "chat.example";
        GROUP_SERVER = "groupchat.chat.example";
        CHANNEL_SERVER = "company.chat.example";
        JID = USERNAME + "@" + SERVER;
        lang = Locale.getDefault().getLanguage();
        reconnect();
    }

    /**
     * disconnect runs before the timers are cancelled. If the unavailable presence sent while
     * disconnecting starts cdtRestartDelayed, the cancel below stops it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
        if (recheckTimer != null) {
            recheckTimer.cancel();
        }
        cdtRestartDelayed.cancel();
        stopSelf();
    }

    /**
     * Sends an unavailable presence as part of disconnecting, with its packet id prefixed by
     * SSVALID_. Nothing happens when there is no connection or it is already closed.
     */
    public void disconnect() {
        if (xmppConnection != null) {
            if (xmppConnection.isConnected()) {
                Presence p = new Presence(Presence.Type.unavailable);
                String pcktId = p.getPacketID();
                pcktId = "SSVALID_" + pcktId;
                p.setPacketID(pcktId);
                xmppConnection.disconnect(p);
            }
        }
    }

    /**
     * Does nothing until the user is registered. Restarting the recheck timer first means each
     * reconnect also schedules the next ping 60 seconds later. The connection work itself runs on
     * a new thread.
     */
    public void reconnect() {
        boolean isRegistered = new UserPreferences(XmppService.this).isRegistered();
        if (isRegistered) {
            recheckConnection();
            Thread t = new Thread(() -> initializeXmpp());
            t.start();
        }
    }

    /**
     * Any previous connection is closed first and the restart timer is cancelled afterwards, so an
     * unavailable presence sent while closing does not schedule another reconnect. A creation
     * listener is added and connect is called, and setup continues in connectionCreationListener.
     */
    private void initializeXmpp() {
        final ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration(HOST, PORT, SERVER);
        connectionConfiguration.setReconnectionAllowed(true);
        try {
            if (xmppConnection != null) {
                xmppConnection.disconnect();
                cdtRestartDelayed.cancel();
            }
            xmppConnection = new XMPPConnection(connectionConfiguration);
            XMPPConnection.addConnectionCreationListener(connectionCreationListener);
            connectToXMPP();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On failure the field is nulled, so sendPacket queues packets until a later reconnect builds
     * a new connection.
     */
    private void connectToXMPP() {
        try {
            xmppConnection.connect();
        } catch (XMPPException e) {
            e.printStackTrace();
            xmppConnection = null;
        }
    }

    /**
     * Called after each successful login from the creation listener. Message listeners are chosen
     * by message type, receipt, ping and profile listeners by extension name and namespace, and IQ
     * listeners by IQ type.
     */
    private void setPacketListeners() {
        PacketFilter errorFilter = new MessageTypeFilter(Message.Type.error);
        xmppConnection.addPacketListener(errorListener, errorFilter);

        PacketFilter chatFilter = new MessageTypeFilter(Message.Type.chat);
        xmppConnection.addPacketListener(chatListener, chatFilter);

        PacketFilter groupChatNotificationFilter =
                new MessageTypeFilter(Message.Type.headline);
        xmppConnection.addPacketListener(groupChatHeadlineListener, groupChatNotificationFilter);

        PacketFilter serverReceivedFilter =
                new PacketExtensionFilter("server-received", "urn:xmpp:receipts");
        xmppConnection.addPacketListener(serverReceivedListener, serverReceivedFilter);

        PacketFilter targetReceivedFilter =
                new PacketExtensionFilter("received", "urn:xmpp:receipts");
        xmppConnection.addPacketListener(targetReceivedListener, targetReceivedFilter);

        PacketFilter targetReadFilter =
                new PacketExtensionFilter("read", "urn:xmpp:receipts");
        xmppConnection.addPacketListener(targetReadListener, targetReadFilter);

        PacketFilter pingFilter =
                new PacketExtensionFilter("ping", "xmpp:ping");
        xmppConnection.addPacketListener(pingListener, pingFilter);

        PacketFilter profileUpdateFilter =
                new PacketExtensionFilter("profile", "xmpp:profile");
        xmppConnection.addPacketListener(profileUpdateListener, profileUpdateFilter);

        PacketFilter iqErrorFilter = new IQTypeFilter(IQ.Type.ERROR);
        xmppConnection.addPacketListener(iqErrorListener, iqErrorFilter);

        PacketFilter iqResultFilter = new IQTypeFilter(IQ.Type.RESULT);
        xmppConnection.addPacketListener(iqResultListener, iqResultFilter);

        // Accepts only roster packets with exactly one item, such as a push for a single contact.
        // Roster packets with more items do not reach this listener.
        PacketFilter iqRosterFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                if (packet instanceof RosterPacket) {
                    RosterPacket rp = (RosterPacket) packet;
                    if (rp.getRosterItemCount() == 1) return true;
                }
                return false;
            }
        };
        xmppConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                RosterPacket rp = (RosterPacket) packet;
                Collection<RosterPacket.Item> items = rp.getRosterItems();
                for (RosterPacket.Item item : items) {
                    // The roster item name is used as the user id for a profile sync, with notify
                    // set.
                    String userId = item.getName();
                    Intent intent = new Intent(XmppService.this, ProfileSyncStarterReceiver.class);
                    intent.putExtra("uid", userId);
                    intent.putExtra("notify", true);
                    XmppService.this.sendBroadcast(intent);
                }
            }
        }, iqRosterFilter);


        // Watches outgoing packets. An unavailable presence without a sender starts the
        // nine-second restart timer, which then calls reconnect.
        xmppConnection.addPacketSendingListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (packet instanceof Presence) {
                    Presence p = (Presence) packet;
                    if (p.getType() == Presence.Type.unavailable) {
                        String from = p.getFrom();
                        if (from == null || from.length() == 0) {
                            cdtRestartDelayed.start();
                        }
                    }
                }
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return true;
            }
        });

        xmppConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {

            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                String from = packet.getFrom();
                return !XmppService.JID.equalsIgnoreCase(from);
            }
        });
    }

    /**
     * Sends a last-activity query for each roster entry, and the answers arrive in
     * iqResultListener. It must run after roster is set.
     */
    private void getCurrentRosterPresence() {
        Collection<RosterEntry> entries = roster.getEntries();
        for (RosterEntry entry : entries) {
            String userNameWithSuffix = entry.getUser();
            getLastSeen(userNameWithSuffix);
        }

    }

    /**
     * Registers parsers so that incoming timestamp, chat-state, sender, headline-type and pubsub
     * event extensions, and last-activity IQs, arrive as typed objects. The listeners cast
     * getExtension results to these types. The providers are added to the global ProviderManager
     * on each session setup.
     */
    private void registerProviders() {
        ProviderManager pm = ProviderManager.getInstance();
        TimestampExtensionProvider o = new TimestampExtensionProvider();
        // The timestamp provider supplies its own element name and namespace from the extension it
        // builds.
        pm.addExtensionProvider(o.getExtension().getElementName(), o.getExtension().getNamespace(), o);
        ChatStateExtension.Provider chatStatesProvider = new ChatStateExtension.Provider();
        pm.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", chatStatesProvider);
        pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", chatStatesProvider);

        LastActivity.Provider lastActivityProvider = new LastActivity.Provider();
        pm.addIQProvider("query", "jabber:iq:last", lastActivityProvider);
        SenderExtension.Provider senderExtensionProvider = new SenderExtension.Provider();
        pm.addExtensionProvider("sender", "jabber:client", senderExtensionProvider);
        HeadlineTypeExtension.Provider headlineTypeExtensionProvider = new HeadlineTypeExtension.Provider();
        pm.addExtensionProvider("type", "weltevia:group:manage", headlineTypeExtensionProvider);
        EventExtension.Provider eventExtentsionProvider = new EventExtension.Provider();
        pm.addExtensionProvider("event", "http://jabber.org/protocol/pubsub#event", eventExtentsionProvider);

    }

    /**
     * Replays work saved while offline, in two passes: raw pending packets first, then pending
     * messages.
     */
    private void processPendingQueue() {
        List<PendingPacket> pending = DB.getPendingPackets(this);
        while (pending.size() > 0) {
            PendingPacket p = pending.remove(0);
            // The stored XML is wrapped in a Packet whose toXML returns it unchanged. If the link
            // is down again, sendPacket stores it as a new pending row before the old row is
            // deleted, so the packet stays queued.
            Packet packet = new Packet() {
                @Override
                public String toXML() {
                    return p.Packet;
                }
            };
            sendPacket(packet);
            DB.deletePendingPacket(this, p);
        }
        // Each pending message is rebuilt as a chat message with its stored packet id, so a later
        // server-received receipt matches the existing row. The rows are not changed here, and no
        // delivery timer starts.
        List<SSMessage> messages = DB.getPendingMessages(this);
        while (messages.size() > 0) {
            SSMessage msg = messages.remove(0);
            try {
                JSONObject packetBody = new JSONObject();
                packetBody.put("MessageType", msg.MessageType);
                packetBody.put("Body", msg.Body);
                Message m = new Message();
                m.setTo(msg.getReferenceId() + "@" + SERVER);
                m.setFrom(JID);
                m.setType(Message.Type.chat);
                m.setBody(packetBody.toString());
                m.setPacketID(msg.PacketId);
                m.addExtension(new DeliveryReceiptRequest());
                sendPacket(m);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the timer once and restarts it on every call. Cancelling before start means repeated
     * calls push the next ping back to 60 seconds instead of stacking timers.
     */
    private void recheckConnection() {
        if (recheckTimer == null) {
            recheckTimer = new CountDownTimer(60000, 60000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    ping();
                }
            };
        }
        recheckTimer.cancel();
        recheckTimer.start();
    }

    /**
     * Works like sendMessage, but the JSON body also carries fuzzy_match_request and
     * fuzzy_match_category. toNumber must be a numeric user id; otherwise Integer.parseInt throws
     * before anything is stored.
     */
    public SSMessage sendFuzzyMatchMessage(String body, String toNumber, int messageType, String requestType) throws Exception {
        JSONObject packetBody = new JSONObject();
        packetBody.put("fuzzy_match_request", true);
        packetBody.put("fuzzy_match_category", requestType);
        packetBody.put("MessageType", messageType);
        packetBody.put("Body", body);
        Date d = new Date(System.currentTimeMillis());
        Conversation c = DB.getP2PConversationByUserId(this, Integer.parseInt(toNumber));
        String lastMessage = StringHelper.getLastMessage(this, messageType, R.string.conversation_last_message_sent, body);
        // An existing direct conversation gets the new preview text and time and is marked
        // outgoing; otherwise a new P2P conversation is added.
        if (c != null) {
            c.LastMessage = lastMessage;
            c.TimeStamp = d;
            c.Incoming = false;
            DB.updateConversation(this, c);
        } else {
            Conversation c1 = new Conversation(null, Conversation.CATEGORIES.P2P, Integer.valueOf(toNumber), false, lastMessage, d, 0);
            DB.addConversation(this, c1);
        }
        Message m = new Message();
        m.setTo(toNumber + "@" + SERVER);
        m.setFrom(JID);
        m.setType(Message.Type.chat);
        m.setBody(packetBody.toString());
        m.setLanguage(lang);
        m.addExtension(new DeliveryReceiptRequest());
        // The message row is added before sending, so the server's receipt and
        // trackPacketDelivery find it by packet id.
        SSMessage message = new SSMessage(null, Integer.parseInt(toNumber), false, messageType, 1, body, d, m.getPacketID());
        DB.addMessage(this, message);
        sendPacket(m);
        trackPacketDelivery(m);
        return message;
    }

    /**
     * Same flow as sendFuzzyMatchMessage, with market_request and product_name in the JSON body
     * instead.
     */
    public SSMessage sendMarketMessage(String body, String toNumber, int messageType, int marketRequestType, String productName) throws Exception {
        JSONObject packetBody = new JSONObject();
        packetBody.put("market_request", marketRequestType);
        packetBody.put("product_name", productName);
        packetBody.put("MessageType", messageType);
        packetBody.put("Body", body);
        Date d = new Date(System.currentTimeMillis());
        Conversation c = DB.getP2PConversationByUserId(this, Integer.parseInt(toNumber));
        String lastMessage = StringHelper.getLastMessage(this, messageType, R.string.conversation_last_message_sent, body);
        if (c != null) {
            c.LastMessage = lastMessage;
            c.TimeStamp = d;
            c.Incoming = false;
            DB.updateConversation(this, c);
        } else {
            Conversation c1 = new Conversation(null, Conversation.CATEGORIES.P2P, Integer.valueOf(toNumber), false, lastMessage, d, 0);
            DB.addConversation(this, c1);
        }
        Message m = new Message();
        m.setTo(toNumber + "@" + SERVER);
        m.setFrom(JID);
        m.setType(Message.Type.chat);
        m.setBody(packetBody.toString());
        m.setLanguage(lang);
        m.addExtension(new DeliveryReceiptRequest());
        SSMessage message = new SSMessage(null, Integer.parseInt(toNumber), false, messageType, 1, body, d, m.getPacketID());
        DB.addMessage(this, message);
        sendPacket(m);
        trackPacketDelivery(m);
        return message;
    }
    /**
     * Sends a direct chat message. It builds the JSON body, updates or creates the conversation,
     * stores the row with status 1 and the packet id, and sends. A 10-second timer then calls
     * reconnect if the row is still at status 1. Messages of type 1 also go to embedUrl.
     */
    public SSMessage sendMessage(String body, String to, int messageType) throws Exception {
        JSONObject packetBody = new JSONObject();
        packetBody.put("MessageType", messageType);
        packetBody.put("Body", body);
        Date d = new Date(System.currentTimeMillis());
        Conversation c = DB.getP2PConversationByUserId(this, Integer.parseInt(to));
        String lastMessage = StringHelper.getLastMessage(this, messageType, R.string.conversation_last_message_sent, body);
        if (c != null) {
            c.LastMessage = lastMessage;
            c.TimeStamp = d;
            c.Incoming = false;
            DB.updateConversation(this, c);
        } else {
            Conversation c1 = new Conversation(null, Conversation.CATEGORIES.P2P, Integer.valueOf(to), false, lastMessage, d, 0);
            DB.addConversation(this, c1);
        }
        Message m = new Message();
        m.setTo(to + "@" + SERVER);
        m.setFrom(JID);
        m.setType(Message.Type.chat);
        m.setBody(packetBody.toString());
        m.setLanguage(lang);
        m.addExtension(new DeliveryReceiptRequest());
        // Stored before sending, so the server's receipt always finds the row
        SSMessage message = new SSMessage(null, Integer.parseInt(to), false, messageType, 1, body, d, m.getPacketID());
        DB.addMessage(this, message);
        sendPacket(m);
        trackPacketDelivery(m);
        if (messageType == 1) {
            embedUrl(message);
        }
        return message;
    }

    /**
     * Chat states carry no body and no receipt request, and failures are only printed. While
     * offline the packet is queued like any other.
     */
    public void sendChatStatePacket(String to, ChatState state) {
        try {
            Message m = new Message();
            m.setTo(to + "@" + SERVER);
            m.setFrom(JID);
            ChatStateExtension chatStateExtension = new ChatStateExtension(state);
            m.addExtension(chatStateExtension);
            m.setType(Message.Type.chat);
            m.setLanguage(lang);
            sendPacket(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one message to the multicast domain with an address per recipient, so ids ["7","9"]
     * give two "to" addresses and two stored rows. The packet id gets a language prefix:
     * receipientLanguage 1 gives "broadcast_zh_" plus the generated id, and any other value gives
     * "broadcast_en_".
     */
    public void sendMultiCastMessage(String body, List<String> toIds, int messageType, int receipientLanguage) throws Exception {
        JSONObject packetBody = new JSONObject();
        packetBody.put("MessageType", messageType);
        packetBody.put("Body", body);
        Date d = new Date(System.currentTimeMillis());
        Message m = new Message();
        String receipentLang = "en";
        if (receipientLanguage == 1) {
            receipentLang = "zh";
        }
        m.setPacketID("broadcast_" + receipentLang + "_" + m.getPacketID());
        m.setTo("multicast.chat.example");
        m.setFrom(JID);
        m.setType(Message.Type.chat);
        m.setBody(packetBody.toString());
        m.setLanguage(lang);
        m.addExtension(new DeliveryReceiptRequest());
        MultipleAddresses addresses = new MultipleAddresses();
        List<SSMessage> messages = new ArrayList<>();
        for (String id : toIds) {
            Conversation c = DB.getP2PConversationByUserId(this, Integer.parseInt(id));
            String lastMessage = StringHelper.getLastMessage(this, messageType, R.string.conversation_last_message_sent, body);
            if (c != null) {
                c.LastMessage = lastMessage;
                c.TimeStamp = d;
                c.Incoming = false;
                DB.updateConversation(this, c);
            } else {
                Conversation c1 = new Conversation(null, Conversation.CATEGORIES.P2P, Integer.valueOf(id), false, lastMessage, d, 0);
                DB.addConversation(this, c1);
            }
            // Every row stores the same prefixed packet id and starts at status 2, unlike the
            // status 1 used for direct sends.
            SSMessage message = new SSMessage(null, Integer.parseInt(id), false, messageType, 2, body, d, m.getPacketID());
            addresses.addAddress("to", id + "@" + SERVER, null, null, false, null);
            DB.addMessage(this, message);
            messages.add(message);
            if (messageType == 1) {
                embedUrl(message);
            }
        }
        m.addExtension(addresses);
        // Goes through the overload that marks the rows instead of queuing the packet. No delivery
        // timer is started for multicast.
        sendPacket(m, messages);
        LogUtil.log("Sent: " + m.toXML());
    }

    /**
     * Posts to a channel as a headline to channelId at the company domain. The conversation
     * preview is updated with Unread reset to 0, or an OA conversation is added. Unlike direct
     * sends, the row is stored after sending and no delivery timer starts.
     */
    public SSMessage sendChannelMessage(String body, int channelId, int messageType) {
        Date d = new Date(System.currentTimeMillis());
        Conversation c = DB.getConversationByReferenceId(this, Conversation.CATEGORIES.OA, channelId);
        String lastMessage = StringHelper.getLastMessage(this, messageType, R.string.conversation_last_message_sent, body);
        if (c != null) {
            c.LastMessage = lastMessage;
            c.TimeStamp = d;
            c.Unread = 0;
            DB.updateConversation(this, c);
        } else {
            Conversation c1 = new Conversation(null, Conversation.CATEGORIES.OA, channelId, true, lastMessage, d, 0);
            DB.addConversation(this, c1);
        }
        // A JSON failure is only printed; the message is still sent with whatever body was built.
        JSONObject packetBody = new JSONObject();
        try {
            packetBody.put("MessageType", messageType);
            packetBody.put("Body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message m = new Message();
        m.setTo(channelId + "@" + CHANNEL_SERVER);
        m.setFrom(JID);
        m.setType(Message.Type.headline);
        m.setBody(packetBody.toString());
        m.setLanguage(lang);
        sendPacket(m);
        // The stored body is the Gson form of CompanyMessageData. Type 2 fills the image URL and
        // other types fill the text, while type 5 keeps the raw body instead.
        CompanyMessageData data = new CompanyMessageData();
        if (messageType == 2) {
            data.setImageUrl(body);
        } else {
            data.setText(body);
        }
        SSMessage message = new SSMessage();
        message.MessageType = messageType;
        message.Incoming = false;
        // Category 5, with the channel id as reference id, matches how processCompanyFeed stores
        // incoming channel messages.
        message.setCategory(5);
        message.setReferenceId(channelId);
        message.Body = new Gson().toJson(data);
        if (messageType == 5) {
            message.Body = body;
        }
        message.TimeStamp = d;
        message.MessageStatus = 1;
        message.PacketId = m.getPacketID();
        DB.addMessage(this, message);
        if (messageType == 1) {
            embedUrl(message);
        }
        return message;
    }

    /**
     * Acknowledges a received message with a delivery receipt carrying the original id. The ack
     * also reuses that id as its own packet id.
     */
    public void sendAck(String id, String to) {
        Message n = new Message();
        n.setTo(to);
        n.setFrom(JID);
        n.setPacketID(id);
        n.addExtension(new DeliveryReceipt(id));
        sendPacket(n);
    }

    /**
     * Sent only when the read-reports preference is on. The same preference gates the handling in
     * targetReadListener.
     */
    public void sendReadReceipt(String to) {
        if (new UserPreferences(this).getReadReports()) {
            Message n = new Message();
            n.setTo(to + "@" + SERVER);
            n.setFrom(JID);
            n.addExtension(new ReadReceiptExtension());
            sendPacket(n);
        }
    }

    /**
     * Queries a contact's last activity. The packet id is set to the queried JID, which is how
     * iqResultListener recognises the reply: it accepts results whose id equals their sender.
     */
    public void getLastSeen(String jid) {
        Packet p = new LastActivity();
        p.setPacketID(jid);
        p.setFrom(JID);
        p.setTo(jid);
        sendPacket(p);
    }

    /**
     * Sends at once when connected. Otherwise the packet's XML is stored as a PendingPacket, which
     * processPendingQueue replays after the next login.
     */
    public void sendPacket(Packet packet) {
        if (xmppConnection != null) {
            if (xmppConnection.isConnected()) {
                xmppConnection.sendPacket(packet);
            } else {
                DB.addPendingPacket(this, new PendingPacket(packet.toXML()));
            }
        } else {
            DB.addPendingPacket(this, new PendingPacket(packet.toXML()));
        }

    }

    /**
     * Used for multicast rows. With no open connection each row is set to status -2 and the packet
     * itself is not queued; when connected, the rows are left as they are.
     */
    public void sendPacket(Packet packet, List<SSMessage> messages) {
        if (xmppConnection != null) {
            if (xmppConnection.isConnected()) {
                xmppConnection.sendPacket(packet);
            } else {
                for (SSMessage message : messages) {
                    message.MessageStatus = -2;
                    DB.updateMessage(this, message);
                }
            }
        } else {
            for (SSMessage message : messages) {
                message.MessageStatus = -2;
                DB.updateMessage(this, message);
            }
        }
    }

    /**
     * Sends a ping message to the user's own JID. An incoming ping packet makes pingListener set
     * the flag that trackPingDelivery checks ten seconds later.
     */
    public void ping() {
        Message n = new Message();
        n.setTo(JID);
        n.setFrom(JID);
        n.addExtension(new PingExtension());
        sendPacket(n);
        trackPingDelivery();
    }

    /**
     * After ten seconds, a missing pingReceived flag leads to reconnect. Otherwise the flag is
     * cleared for the next round and the 60-second recheck restarts, so ping, wait and recheck
     * repeat while answers keep coming.
     */
    private void trackPingDelivery() {
        CountDownTimer timer = new CountDownTimer(10000, 10000) {
            public void onTick(long sec) {
            }

            public void onFinish() {
                SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                boolean received = pref.getBoolean("pingReceived", false);
                if (!received) {
                    reconnect();
                } else {
                    pref.edit().putBoolean("pingReceived", false).apply();
                    recheckConnection();
                }
            }
        };
        timer.start();
    }

    /**
     * Ten seconds after a direct send, reloads the row by packet id. If it is still at status 1,
     * no server receipt has arrived and reconnect is called. Missing rows and rows at other
     * statuses are left alone.
     */
    private void trackPacketDelivery(final Packet packet) {
        CountDownTimer countDownTimer = new CountDownTimer(10000, 10000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                SSMessage msg = DB.getMessageByPacketId(XmppService.this, packet.getPacketID());
                if (msg != null) {
                    if (msg.MessageStatus == 1) {
                        reconnect();
                    }
                }
            }
        };
        countDownTimer.start();
    }

    /**
     * A new Message object is built for each recipient, with a fresh id and address set before
     * each send.
     */
    public void notifyProfileUpdate() {
        // Uses sendPacket, so while offline each contact's update is queued separately.
        List<User> contacts = DB.getContacts(this);
        for (User c : contacts) {
            Message n = new Message();
            n.setFrom(JID);
            n.addExtension(new ProfileUpdateExtension());
            n.setPacketID(DateUtils.getMsgIdStamp());
            n.setTo(c.CombinedPhoneNumber + "@" + SERVER);
            sendPacket(n);
        }
    }

    /**
     * Stores one incoming channel broadcast. Duplicates are checked twice: first by the XMPP
     * packet id, then by the pubsub item id and channel id that the stored row uses.
     */
    private void processCompanyFeed(Packet packet) {
        LogUtil.log("OA message:" + packet.toXML());
        Message m = (Message) packet;
        String packetId = m.getPacketID();
        SSMessage message = DB.getMessageByPacketId(this, packetId);
        if (message != null) {
            LogUtil.log("Duplicate:" + message);
        } else {
            SSMessage message1 = new SSMessage();
            try {
                // A missing event extension, or body JSON that does not fit CompanyMessage,
                // throws. The catch below only prints it, and any step already done stays done.
                EventExtension eventExtension = (EventExtension) packet.getExtension("event", "http://jabber.org/protocol/pubsub#event");
                String body = eventExtension.getBody();
                LogUtil.log("OA Body: " + body);
                Gson gson = new Gson();
                String statusMessage;
                CompanyMessage msg = gson.fromJson(body, CompanyMessage.class);
                LogUtil.log("OA: " + msg);
                // There are two body shapes. A positive top-level MessageType uses that type and
                // body directly, for example MessageType 1 with Body "hello". Otherwise the type
                // comes from getType, the stored body is the Gson form of the data object, and the
                // data text becomes the preview.
                if (msg.getMessageType() > 0) {
                    message1.MessageType = msg.getMessageType();
                    message1.Body = msg.getBody();
                    statusMessage = message1.Body;
                } else {
                    CompanyMessageData data = msg.getData();
                    message1.MessageType = msg.getType();
                    message1.Body = gson.toJson(data);
                    statusMessage = data.getText();
                }
                //Drop unknown message types
                if (message1.MessageType > 8) {
                    LogUtil.log("Unsupported message type. Dropping");
                } else {
                    message1.Incoming = true;
                    message1.setCategory(5);
                    // The channel id becomes the reference id and the pubsub item id the packet
                    // id. The server timestamp is used, or the current time when it is missing.
                    message1.setReferenceId(eventExtension.getChannelId());
                    message1.TimeStamp = eventExtension.getTimestamp();
                    LogUtil.log("Server Timestamp : " + message1.TimeStamp);
                    if (message1.TimeStamp == null) {
                        message1.TimeStamp = new Date();
                    }
                    message1.PacketId = eventExtension.getItemId();
                    if (DB.getMessageByPacketId(this, message1.PacketId, message1.getReferenceId()) != null) {
                        LogUtil.log("Duplicate channel broadcast");
                        return; //Packet was received earlier, so reject this one
                    }
                    DB.addMessage(this, message1);

                    // Every stored channel message goes to embedUrl, whatever its type; for
                    // outgoing sends only type 1 does.
                    embedUrl(message1);

                    Conversation c = DB.getConversationByReferenceId(this, Conversation.CATEGORIES.OA, eventExtension.getChannelId());
                    Channel channel = DB.getChannelById(this, eventExtension.getChannelId());
                    if (channel != null) {
                        if (channel.getStatus() == -1) {
                            //Channel is locally present and was a new one
                            channel.setStatus(1);
                            DB.addOrUpdateChannel(this, channel);
                        }
                    } else {
                        // An unknown channel starts a sync for that channel id, and the
                        // notification then uses the fallback name.
                        Intent i = new Intent(this, SingleChannelSyncStarterReceiver.class);
                        i.putExtra("CHANNEL_ID", eventExtension.getChannelId());
                        sendBroadcast(i);
                    }
                    String m1 = StringHelper.getLastMessage(this, message1.MessageType, R.string.conversation_last_message_received, statusMessage);
                    String notificationMessage = StringHelper.getLastMessage(this, message1.MessageType, R.string.notification_received, statusMessage);
                    // An existing conversation takes the server time and gains one unread per
                    // stored broadcast. A new conversation takes the current time instead.
                    if (c != null) {
                        c.LastMessage = m1;
                        c.TimeStamp = message1.TimeStamp;
                        c.Unread++;
                        DB.updateConversation(this, c);
                    } else {
                        Conversation c1 = new Conversation(null, Conversation.CATEGORIES.OA, eventExtension.getChannelId(), true, m1, new Date(), 0);
                        DB.addConversation(this, c1);
                    }
                    Intent i = new Intent("com.weltevia.ACTION_CHANNEL_FEED");
                    i.putExtra("CHANNEL_ID", eventExtension.getChannelId());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    String channelName = "Channel Broadcast";
                    if (channel != null)
                        channelName = channel.getName();
                    // The notification template has its _1_ marker replaced by the channel name.
                    NotificationUtils.triggerCompanyFeedNotification(this, channelName, notificationMessage.replace("_1_", channelName), eventExtension.getChannelId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the message to OembedPassthrough through an explicit broadcast, with the SSMessage
     * carried as an intent extra.
     */
    private void embedUrl(SSMessage message) {
        Intent i = new Intent(this, OembedPassthrough.class);
        i.putExtra("MESSAGE", message);
        sendBroadcast(i);
    }

    /**
     * Local binder: clients in the same process get the live service instance from getService.
     */
    public class XmppBinder extends Binder {
        public XmppService getService() {
            return XmppService.this;
        }
    }
}
