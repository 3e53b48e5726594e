package com.weltevia.network.response_models;

/**
 * The data part of a Subscription reply. Nothing in the app reads it yet, so it carries no fields.
 */
public class SubscriptionData {
}
