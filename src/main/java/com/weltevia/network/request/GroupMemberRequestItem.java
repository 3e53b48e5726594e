package com.weltevia.network.request;

/**
 * One member in a GroupMemberAddRequest. Nothing in the app builds one yet, so it carries no
 * fields.
 */
public class GroupMemberRequestItem {
}
