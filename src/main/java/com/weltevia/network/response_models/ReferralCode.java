package com.weltevia.network.response_models;

/**
 * The user's referral link, shared in invitations.
 */
public class ReferralCode {

    String link;

    public String getLink() {
        return link;
    }
}
