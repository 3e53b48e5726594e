/*
 * Carries a pubsub event payload on an XMPP packet: body, sender, company and channel ids, item id
 * and a timestamp. The nested Provider walks the event element with a pull parser, collects values
 * from its child tags into the Provider's own fields, and builds an EventExtension when it reaches
 * the event's closing tag. toXML writes most of these fields back out as child elements.
 */
package com.weltevia.xmpp.packet_extensions;

import com.weltevia.utilities.DateUtils;

import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class EventExtension implements PacketExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/pubsub#event";
    public static final String ELEMENT = "event";

    String body = "";
    String from = "";
    String itemId = "";
    /**
     * The ids start at -1 here, but objects built by Provider get 0 when no items tag appears, and
     * their body, from and itemId become null when those tags are missing.
     */
    int companyId = -1;
    int channelId = -1;
    private Date timestamp;

    @Override
    public String getElementName() {
        return EventExtension.ELEMENT;
    }

    @Override
    public String getNamespace() {
        return EventExtension.NAMESPACE;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    @Override
    public String toXML() {
        // Values are concatenated as they are, channelId is not written, and the timestamp uses
        // Date.toString, which gives the text null when it is unset.
        return "<event " +
                "xmlns='http://jabber.org/protocol/pubsub#event'>" +
                "<body>" + getBody() + "</body>" +
                "<from>" + getFrom() + "</from>" +
                "<companyId>" + getCompanyId() + "</companyId>" +
                "<itemId>" + getItemId() + "</itemId>" +
                "<timestamp>" + timestamp + "</timestamp>" +
                "</event>";
    }

    @Override
    public String toString() {
        return "EventExtension{" +
                "body='" + body + '\'' +
                ", from='" + from + '\'' +
                ", companyId=" + companyId +
                ", channelId=" + channelId +
                '}';
    }

    public void setTimestamp(Date dateFromUtc) {
        this.timestamp = dateFromUtc;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }


    /**
     * The parse state lives in the provider's fields and is reset at the start of each
     * parseExtension call, so one call's values never carry into the next.
     */
    public static class Provider implements PacketExtensionProvider {

        private String body;
        private String from;
        private int companyId;
        private String itemId;
        private Date timestamp;

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {

            // The parser sits on the event start tag here. Its END_TAG has the same depth, while
            // nested end tags are deeper, so this depth marks where to stop.
            int initialDepth = parser.getDepth();

            body = null;
            from = null;
            companyId = 0;
            itemId = null;
            timestamp = null;

            while (true) {

                int eventType = parser.next();

                switch (eventType) {

                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();

                        switch (tag) {

                            case "body":
                                body = parser.nextText();
                                break;
                            case "from":
                                from = parser.nextText();
                                break;
                            case "items":
                                // The node attribute becomes companyId through parseInt, which
                                // throws NumberFormatException if the attribute is absent or not
                                // numeric. For example, items with node 42 holding an item with id
                                // a7 give companyId 42 and itemId a7, because the later item tag
                                // overwrites the id.
                                companyId = Integer.parseInt(parser.getAttributeValue(null, "node"));
                                itemId = parser.getAttributeValue(null, "id");
                                break;
                            case "item":
                                itemId = parser.getAttributeValue(null, "id");
                                break;
                            case "timestamp":
                                String tmp = parser.nextText();
                                if (tmp != null)
                                    timestamp = DateUtils.getDateFromUtc(tmp);
                                break;
                            default:
                                break;
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getDepth() == initialDepth) {
                            EventExtension eventExtension = new EventExtension();
                            eventExtension.setBody(body);
                            eventExtension.setFrom(from);
                            eventExtension.setCompanyId(companyId);
                            // channelId is filled from companyId, so both equal the node value.
                            eventExtension.setChannelId(companyId);
                            eventExtension.setItemId(itemId);
                            eventExtension.setTimestamp(timestamp);

                            // return eventExtension when we hit the end tag of the event tag group
                            return eventExtension;
                        }

                        break;
                    default: break;
                }
            }
        }
    }
}
