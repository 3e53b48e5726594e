/*
 * Holds a packet's sender JID as the text of a sender element in the jabber:client namespace.
 * Provider copies that text into a new SenderExtension, getSenderId reads the number before the @,
 * and toXML writes the text back.
 */
package com.weltevia.xmpp.packet_extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class SenderExtension implements PacketExtension {

    public static final String ELEMENT_NAME = "sender";
    public static final String ELEMENT_NAMESPACE = "jabber:client";

    private String sender = null;

    @Override
    public String getElementName() {
        return SenderExtension.ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return SenderExtension.ELEMENT_NAMESPACE;
    }
    
    /** get sender jid 
     * @return sender
     * */ 
    public String getSender() {
        // A missing sender comes back as an empty string, so toXML then writes an empty sender
        // element.
        String res = "";
        if (this.sender!=null) res = this.sender;
        return res;
    } 

    /** get sender Id (split from jid)*/
    public int getSenderId() {
        // Example: 1234@host gives 1234. A local part that is not an integer throws
        // NumberFormatException, and with no sender the result is -1.
        return (sender!=null) ? Integer.parseInt(sender.split("@")[0]) : -1;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public String toXML() {
        return "<" + SenderExtension.ELEMENT_NAME + " xmlns="
                + "'" + SenderExtension.ELEMENT_NAMESPACE + "'" + ">"
                + this.getSender() + "</"
                + SenderExtension.ELEMENT_NAME + ">";
    }

    public static class Provider implements PacketExtensionProvider{

        /**
         * Keeps the last text parsed, which toString shows; each parse overwrites it.
         */
        String sender;

        @Override
        public String toString() {
            return "Provider{" +
                    "sender='" + sender + '\'' +
                    '}';
        }

        @Override
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
                    sender = parser.nextText();

                    SenderExtension pe = new SenderExtension();
                    if(sender != null) {
                        pe.setSender(sender);
                    }

                    return pe;
        }
    }
}
