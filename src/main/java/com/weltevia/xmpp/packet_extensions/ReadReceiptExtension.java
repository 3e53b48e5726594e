/*
 * Adds an empty read element in the urn:xmpp:receipts namespace to a packet; toXML formats both
 * constants into a self-closing tag, and the element carries no message id or other data.
 */
package com.weltevia.xmpp.packet_extensions;

import org.jivesoftware.smack.packet.PacketExtension;

public class ReadReceiptExtension implements PacketExtension{
    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT = "read";

    @Override
    public String getElementName() {
        return ReadReceiptExtension.ELEMENT;
    }

    @Override
    public String getNamespace() {
        return ReadReceiptExtension.NAMESPACE;
    }

    @Override
    public String toXML() {
        return String.format("<%s xmlns=\"%s\"/>", 
            ReadReceiptExtension.ELEMENT, ReadReceiptExtension.NAMESPACE);
    }
}
