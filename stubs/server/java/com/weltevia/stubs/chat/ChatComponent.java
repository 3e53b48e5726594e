// Stands in for the app's ejabberd services company.chat.example (channel feeds) and
// multicast.chat.example (XEP-0033), as XEP-0114 components of the stand-in prosody.
package com.weltevia.stubs.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltevia.stubs.server.BackendServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Two component connections to prosody (port 5347 of ChatAccounts.HOST, secret from CHAT_SECRET). A message to
 * &lt;channelId&gt;@company.chat.example is recorded by the backend and sent to each follower as
 * the pubsub event XmppService.processCompanyFeed reads. A message to multicast.chat.example is
 * copied to each address of its XEP-0033 list, as a chat from the original sender. Both senders
 * get a server-received receipt with the message id and the server time.
 */
public class ChatComponent {
    private static final String COMPANY = "company.chat.example";
    private static final String MULTICAST = "multicast.chat.example";

    private final BackendServer backend;

    private ChatComponent(BackendServer backend) {
        this.backend = backend;
    }

    /**
     * Connects both components; each then reads on its own daemon thread until prosody closes
     * the stream.
     */
    public static ChatComponent start(BackendServer backend) throws IOException {
        ChatComponent component = new ChatComponent(backend);
        component.connect(COMPANY);
        component.connect(MULTICAST);
        return component;
    }

    private void connect(String domain) throws IOException {
        Socket socket = new Socket(ChatAccounts.HOST, 5347);
        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        XmlPullParser in = new MXParser();
        try {
            in.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            in.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            send(out, "<stream:stream xmlns='jabber:component:accept'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' to='" + domain + "'>");
            in.nextTag();
            send(out, "<handshake>" + StringUtils.hash(in.getAttributeValue(null, "id")
                    + System.getenv("CHAT_SECRET")) + "</handshake>");
            if (!"handshake".equals(nextStanza(in))) {
                throw new IOException(domain + " handshake refused");
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e);
        }
        Thread reader = new Thread(() -> read(domain, in, out), domain);
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The name of the next top-level element, or null at the end of the stream.
     */
    private static String nextStanza(XmlPullParser in) throws IOException, org.xmlpull.v1.XmlPullParserException {
        while (true) {
            int event = in.next();
            if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG && in.getDepth() == 1) {
                return null;
            }
            if (event == XmlPullParser.START_TAG && in.getDepth() == 2) {
                return in.getName();
            }
        }
    }

    private void read(String domain, XmlPullParser in, Writer out) {
        try {
            String name;
            while ((name = nextStanza(in)) != null) {
                // Stanzas other than message, iq included, are skipped without any reply. Under
                // XMPP's core rules, an entity answers an iq get or set that it does not handle
                // with an error, so a sender's iq to either domain is left waiting with no answer.
                if (!name.equals("message")) {
                    continue;
                }
                String from = in.getAttributeValue(null, "from");
                String to = in.getAttributeValue(null, "to");
                String id = in.getAttributeValue(null, "id");
                String body = null;
                List<String> addresses = new ArrayList<>();
                while (in.next() != XmlPullParser.END_TAG || in.getDepth() > 2) {
                    if (in.getEventType() == XmlPullParser.START_TAG) {
                        if (in.getName().equals("body") && in.getDepth() == 3) {
                            body = in.nextText();
                        } else if (in.getName().equals("address")) {
                            addresses.add(in.getAttributeValue(null, "jid"));
                        }
                    }
                }
                if (body == null) {
                    continue;
                }
                try {
                    String stamp = utc(new Date());
                    if (domain.equals(COMPANY)) {
                        channelMessage(out, from, to, id, body, stamp);
                    } else {
                        // Every address element's jid gets a copy whatever its type, and each copy
                        // holds only the body, a receipt request and a timestamp. A XEP-0033
                        // service delivers only to to, cc and bcc addresses, and it forwards the
                        // stanza with its address list, removing bcc entries and marking the rest
                        // delivered.
                        for (String jid : addresses) {
                            send(out, "<message from='" + esc(from) + "' to='" + esc(jid) + "' type='chat' id='"
                                    + esc(id) + "'><body>" + esc(body) + "</body><request xmlns='urn:xmpp:receipts'/>"
                                    + "<timestamp xmlns='jabber:client'>" + stamp + "</timestamp></message>");
                        }
                        send(out, serverReceived(MULTICAST, from, id, stamp));
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void channelMessage(Writer out, String from, String to, String id, String body, String stamp) throws IOException {
        int channelId = Integer.parseInt(to.split("@")[0]);
        int senderId = Integer.parseInt(from.split("@")[0]);
        backend.recordChannelMessage(channelId, senderId, body, System.currentTimeMillis() / 1000, id);
        String event = feedBody(body);
        for (int follower : backend.followersOf(channelId)) {
            if (follower != senderId) {
                send(out, "<message from='" + COMPANY + "' to='" + follower + "@chat.example' type='headline' id='"
                        + esc(id) + "'><event xmlns='http://jabber.org/protocol/pubsub#event'><items node='"
                        + channelId + "'><item id='" + esc(id) + "'><body>" + esc(event) + "</body><timestamp>"
                        + stamp + "</timestamp></item></items></event></message>");
            }
        }
        send(out, serverReceived(to, from, id, stamp));
    }

    /**
     * The feed item's body: a text (type 1) or image (type 2) post as {"type":n,"data":{"text" or
     * "imageUrl":...}}, the form the app stores channel messages in; other types as posted.
     */
    private static String feedBody(String body) {
        JsonObject post = new JsonParser().parse(body).getAsJsonObject();
        int type = post.get("MessageType").getAsInt();
        if (type != 1 && type != 2) {
            return body;
        }
        JsonObject data = new JsonObject();
        data.add(type == 1 ? "text" : "imageUrl", post.get("Body"));
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        item.add("data", data);
        return item.toString();
    }

    private static String serverReceived(String from, String to, String id, String stamp) {
        return "<message from='" + esc(from) + "' to='" + esc(to) + "' id='" + esc(id) + "'>"
                + "<server-received xmlns='urn:xmpp:receipts'/><timestamp xmlns='jabber:client'>" + stamp
                + "</timestamp></message>";
    }

    private static void send(Writer out, String xml) throws IOException {
        out.write(xml);
        out.flush();
    }

    private static String esc(String s) {
        return StringUtils.escapeForXML(s);
    }

    /**
     * The UTC form TimestampExtensionProvider and EventExtension read.
     */
    private static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
