package com.weltevia.interfaces;

import android.content.Context;

import com.weltevia.holders.ConversationMetadata;

/**
 * Something a conversation can be with (a contact, a group or a channel).
 */
public interface ConversationItem {

    ConversationMetadata getConversationMetadata(Context context);
}
