/*
 * Holds a list of PublicChannelMessage items as a response body, with a getter, a setter and a
 * toString that prints the list.
 */
package com.weltevia.network.response_wrappers;

import com.weltevia.network.response_models.PublicChannelMessage;

import java.util.List;

public class PublicChannelFeedWrapper {
    /**
     * Starts null because there is no initializer, and getMessages returns whatever list
     * setMessages last stored.
     */
    List<PublicChannelMessage> messages;

    public List<PublicChannelMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<PublicChannelMessage> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        return "PublicChannelFeedWrapper{" +
                "messages=" + messages +
                '}';
    }
}
