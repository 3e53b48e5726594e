/*
 * Parses a timestamp element's text into a Date through DateUtils and keeps the resulting
 * TimestampExtension, which getExtension returns until the next parse replaces it.
 */
package com.weltevia.xmpp.packet_extensions;

import com.weltevia.utilities.DateUtils;

import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class TimestampExtensionProvider implements PacketExtensionProvider {

    TimestampExtension timestampExtension = new TimestampExtension();

    public TimestampExtension getExtension() {
        return this.timestampExtension;
    }

    @Override
    public PacketExtension parseExtension(XmlPullParser xmlPullParser) throws Exception {

        xmlPullParser.next();

        String currentTime = xmlPullParser.getText();

        // The current time is the fallback: an empty element leaves the parser on its end tag,
        // where getText returns null.
        Date d = new Date(System.currentTimeMillis());

        if (currentTime != null) {
            // parse the UTC time string into a Date
            d = DateUtils.getDateFromUtc(currentTime);
        }

        this.timestampExtension = new TimestampExtension(d);
        return this.timestampExtension;
    }
}
