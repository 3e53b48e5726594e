package com.weltevia.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;

/**
 * Shown when the price data needs a subscription the user does not have: it explains that data
 * access can be earned by inviting friends, and shares the referral link like
 * InviteFriendsActivity; or it asks the admin for access over chat.
 */
public class DataInviteActivity extends InviteFriendsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View btnRequestAccess = findViewById(R.id.btnRequestAccess);
        btnRequestAccess.setVisibility(View.VISIBLE);
        btnRequestAccess.setOnClickListener(v -> requestAccess());
    }

    @Override
    protected int getMessage() {
        return R.string.data_invite_message;
    }

    /**
     * Sends the long-term data access request to the admin contact, as P2PMessagesActivity's
     * request does, and closes.
     */
    private void requestAccess() {
        User admin = DB.getContactByPhoneNumber(this, "+6590000000");
        try {
            app.getXmppService().sendFuzzyMatchMessage(getString(R.string.data_access_request_long_term),
                    admin.CombinedPhoneNumber, 1, "DATA_LONG_TERM_ACCESS");
            Toast.makeText(this, getString(R.string.data_invite_request_sent), Toast.LENGTH_SHORT).show();
            finish();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
        }
    }
}
