package com.weltevia.activities;

import com.weltevia.R;

/**
 * Shown when the price data needs a subscription the user does not have: it explains that data
 * access can be earned by inviting friends, and shares the referral link like
 * InviteFriendsActivity.
 */
public class DataInviteActivity extends InviteFriendsActivity {

    @Override
    protected int getMessage() {
        return R.string.data_invite_message;
    }
}
