/*
 * Checks that message extensions are parsed from XML through Smack's provider registry. A
 * class-wide setup registers a timestamp provider and an event provider. The parse helper runs an
 * XML string through a namespace-aware pull parser and Smack's message parser. Each test then
 * reads its extension back from the parsed Message by element name and namespace.
 */
package com.weltevia.xmpp;

import com.weltevia.xmpp.packet_extensions.EventExtension;
import com.weltevia.xmpp.packet_extensions.TimestampExtension;
import com.weltevia.xmpp.packet_extensions.TimestampExtensionProvider;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/**
 * The extensions XmppService reads, parsed from their XML through the providers it registers.
 */
public class PacketExtensionsTest {

    @BeforeClass
    public static void registerProviders() {
        // ProviderManager is a process-wide singleton, so registering once in the class setup
        // serves every test here.
        ProviderManager pm = ProviderManager.getInstance();
        TimestampExtensionProvider timestamp = new TimestampExtensionProvider();
        // Providers are keyed by element name plus namespace; timestampRoundTrip must look the
        // extension up with this same pair or get nothing back.
        pm.addExtensionProvider("timestamp", "jabber:client", timestamp);
        pm.addExtensionProvider("event", EventExtension.NAMESPACE, new EventExtension.Provider());
    }

    private static Message parse(String xml) throws Exception {
        XmlPullParser parser = new MXParser();
        // Without namespace processing the parser would not report the event element's xmlns, and
        // the namespace-keyed provider lookup would not match.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        // Moves from the start of the document onto the message start tag, where parseMessage
        // expects to begin.
        parser.next();
        return (Message) PacketParserUtils.parseMessage(parser);
    }

    @Test
    public void timestampRoundTrip() throws Exception {
        Date sent = new Date(1500000000000L);
        Message m = parse("<message id='a1' to='1@chat.example' type='chat'><body>hi</body>"
                + new TimestampExtension(sent).toXML() + "</message>");
        TimestampExtension read = (TimestampExtension) m.getExtension("timestamp", "jabber:client");
        // Date equality compares milliseconds, so the written form must keep full precision for
        // this to pass.
        assertEquals(sent, read.getTimestamp());
    }

    @Test
    public void channelFeedEventReadsChannelItemAndTime() throws Exception {
        Message m = parse("<message from='company.chat.example' to='1@chat.example' type='headline'>"
                + "<event xmlns='" + EventExtension.NAMESPACE + "'><items node='112'>"
                + "<item id='item-9'><body>{\"Body\":\"x\"}</body><timestamp>2017-07-14T02:40:00</timestamp></item>"
                + "</items></event></message>");
        EventExtension e = (EventExtension) m.getExtension(EventExtension.ELEMENT, EventExtension.NAMESPACE);
        // The items node attribute "112" is read as the integer company id.
        assertEquals(112, e.getCompanyId());
        assertEquals("item-9", e.getItemId());
        assertEquals("{\"Body\":\"x\"}", e.getBody());
        // The same instant the round-trip test uses, so the zone-less timestamp text must resolve
        // to 1500000000000 ms.
        assertEquals(new Date(1500000000000L), e.getTimestamp());
    }
}
