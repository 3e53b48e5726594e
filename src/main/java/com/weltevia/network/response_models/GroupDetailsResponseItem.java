package com.weltevia.network.response_models;

/**
 * One member in a GroupDetailsResponse. Nothing in the app reads it yet, so it carries no fields.
 */
public class GroupDetailsResponseItem {
}
