// Stand-in for Smack's XEP-0184 DeliveryReceiptRequest (org.jivesoftware.smackx.receipts), which
// Smack 3.2.1 lacks. Only the constructor the app calls.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;

/** XEP-0184 request for a delivery receipt: {@code <request xmlns='urn:xmpp:receipts'/>}. */
public class DeliveryReceiptRequest implements PacketExtension {

    @Override
    public String getElementName() {
        return "request";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:receipts";
    }

    @Override
    public String toXML() {
        return "<request xmlns='urn:xmpp:receipts'/>";
    }
}
