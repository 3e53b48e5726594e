package com.weltevia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltevia.stubs.chat.ChatAccounts;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Chat test support: seed users logged in on the backend, as the app or as a plain Smack client. */
public class ChatUsers {

    /** POSTs JSON to the backend's API, as the token's user if any; returns the reply (null when empty). */
    public static JsonObject post(String path, String token, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppTestCase.backend().port()
                    + "/api/v1.1/" + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (token != null) {
                c.setRequestProperty("Authorization", "Token " + token);
            }
            c.getOutputStream().write(json.getBytes(UTF_8));
            Scanner reply = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            return reply.hasNext() ? new JsonParser().parse(reply.next()).getAsJsonObject() : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A plain Smack client logged in as the phone's user. */
    public static XMPPConnection connect(String phone) throws XMPPException {
        JsonObject data = ChannelsSupport.login(phone);
        ConnectionConfiguration config = new ConnectionConfiguration(ChatAccounts.HOST, 5222, "chat.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(data.getAsJsonObject("user").get("id").getAsString(), data.get("password").getAsString(), "test");
        return connection;
    }

    /**
     * The chat messages with a body that the connection receives from now on: chat states and
     * offline messages kept from earlier tests (stamped with a delay) are left out.
     */
    public static PacketCollector inbox(XMPPConnection connection) {
        return connection.createPacketCollector(new AndFilter(new MessageTypeFilter(Message.Type.chat),
                packet -> ((Message) packet).getBody() != null && packet.getExtension("delay", "urn:xmpp:delay") == null));
    }

    /** Local broadcasts of an action, collected as they come. */
    public static List<Intent> listen(Context context, String action) {
        List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }
}
