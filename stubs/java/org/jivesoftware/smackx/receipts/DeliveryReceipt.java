// Stand-in for Smack's XEP-0184 DeliveryReceipt (org.jivesoftware.smackx.receipts), which Smack
// 3.2.1 lacks. Only the constructor the app calls.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/** XEP-0184 receipt for the message with the given id: {@code <received xmlns='urn:xmpp:receipts' id='...'/>}. */
public class DeliveryReceipt implements PacketExtension {

    private final String id;

    public DeliveryReceipt(String id) {
        this.id = id;
    }

    @Override
    public String getElementName() {
        return "received";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:receipts";
    }

    @Override
    public String toXML() {
        return "<received xmlns='urn:xmpp:receipts' id='" + StringUtils.escapeForXML(id) + "'/>";
    }
}
