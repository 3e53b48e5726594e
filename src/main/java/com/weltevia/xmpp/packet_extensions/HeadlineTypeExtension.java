/*
 * Represents a typed group-management notice: the type element's text names the change, and the
 * Types constants list the known values. Provider reads that text into a new
 * HeadlineTypeExtension, and toXML writes it back inside a type element.
 */
package com.weltevia.xmpp.packet_extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class HeadlineTypeExtension implements PacketExtension {

    public static final String NAMESPACE = "weltevia:group:manage";
    public static final String ELEMENT = "type";

    /**
     * Objects made directly start as member; Provider always replaces this value.
     */
    private String type = "member";

    @Override
    public String getElementName() {
        return HeadlineTypeExtension.ELEMENT;
    }

    @Override
    public String getNamespace() {
        return HeadlineTypeExtension.NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<type xmlns='" + HeadlineTypeExtension.NAMESPACE + "'>" + this.getType() + "</type>";

    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public interface Types {
        String GROUP_MEMBER_ADD = "GROUP_MEMBER_ADD";
        String GROUP_MEMBER_UPDATE = "GROUP_MEMBER_UPDATE";
        String GROUP_MEMBER_REMOVE = "GROUP_MEMBER_REMOVE";
        String GROUP_MEMBER_EXIT = "GROUP_MEMBER_EXIT";
        String GROUP_UPDATE = "GROUP_UPDATE";
        String GROUP_DELETE = "GROUP_DELETE";
        String ERROR = "ERROR";
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser xmlPullParser) throws Exception {
            // One step moves from the start tag to its content. For an empty element that step
            // lands on the end tag, where getText returns null, so the type becomes ERROR,
            // matching Types.ERROR.
            xmlPullParser.next();

            String type = xmlPullParser.getText();

            HeadlineTypeExtension headlineTypeExtension = new HeadlineTypeExtension();
            if(type != null) {
                headlineTypeExtension.setType(type);
            } else {
                headlineTypeExtension.setType("ERROR");
            }

            return headlineTypeExtension;
        }
    }
}
