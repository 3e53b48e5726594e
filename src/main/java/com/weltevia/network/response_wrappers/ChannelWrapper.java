package com.weltevia.network.response_wrappers;

import com.weltevia.storage.models.messages.Channel;

import java.util.List;

/**
 * A list of channels, read from data.
 */
public class ChannelWrapper {

    List<Channel> data;

    public List<Channel> getData() {
        return data;
    }
}
