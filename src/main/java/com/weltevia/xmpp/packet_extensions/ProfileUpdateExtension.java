/*
 * Adds an empty profile element in the xmpp:profile namespace to a packet, with no data; toXML
 * fills a format string with the two constants, giving a self-closing tag.
 */
package com.weltevia.xmpp.packet_extensions;

import org.jivesoftware.smack.packet.PacketExtension;

public class ProfileUpdateExtension implements PacketExtension {
    public static final String NAMESPACE = "xmpp:profile";
    public static final String ELEMENT = "profile";

    @Override
    public String getElementName() {
        return ProfileUpdateExtension.ELEMENT;
    }

    @Override
    public String getNamespace() {
        return ProfileUpdateExtension.NAMESPACE;
    }

    @Override
    public String toXML() {
        return String.format("<%s xmlns=\"%s\"/>",
                ProfileUpdateExtension.ELEMENT, ProfileUpdateExtension.NAMESPACE);
    }

}
