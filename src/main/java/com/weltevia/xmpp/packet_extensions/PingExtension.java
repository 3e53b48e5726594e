/*
 * Marks a packet with an empty ping element in the xmpp:ping namespace; toXML builds a
 * self-closing tag with no content from the two constants.
 */
package com.weltevia.xmpp.packet_extensions;

import org.jivesoftware.smack.packet.PacketExtension;

public class PingExtension implements PacketExtension {
    public static final String NAMESPACE = "xmpp:ping";
    public static final String ELEMENT = "ping";

    @Override
    public String getElementName() {
        return PingExtension.ELEMENT;
    }

    @Override
    public String getNamespace() {
        return PingExtension.NAMESPACE;
    }

    @Override
    public String toXML() {
        return String.format("<%s xmlns=\"%s\"/>",
                PingExtension.ELEMENT, PingExtension.NAMESPACE);
    }

}
