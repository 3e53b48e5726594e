/*
 * Wraps one Date so Smack can attach it to a packet: it supplies the element name and namespace
 * and builds the XML text in toXML.
 */
package com.weltevia.xmpp.packet_extensions;

import com.weltevia.utilities.DateUtils;

import org.jivesoftware.smack.packet.PacketExtension;

import java.util.Date;

/**
 * Server time of a message: &lt;timestamp xmlns="jabber:client"&gt; with a UTC time string, read by
 * TimestampExtensionProvider.
 */
public class TimestampExtension implements PacketExtension {

    public static final String ELEMENT_NAME = "timestamp";
    public static final String ELEMENT_NAMESPACE = "jabber:client";

    private final Date timestamp;

    /**
     * Stamped with the current time.
     */
    public TimestampExtension() {
        // Uses the device clock at construction, not the moment the packet is sent.
        this(new Date());
    }

    public TimestampExtension(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return ELEMENT_NAMESPACE;
    }

    @Override
    public String toXML() {
        // The date is formatted on each call, so serialising one extension again gives the same
        // instant.
        return "<" + ELEMENT_NAME + " xmlns='" + ELEMENT_NAMESPACE + "'>"
                + DateUtils.getUtcString(timestamp) + "</" + ELEMENT_NAME + ">";
    }
}
