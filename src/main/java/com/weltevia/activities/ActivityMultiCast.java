/*
 * Sends one text to a list of user ids passed in the Intent, split into batches of at most 50 per
 * XMPP service call. If a quote arrives under KEYS.QUOTE, it is placed in the text box and sent at
 * once with mode 3, and the screen closes. Without a quote, the user types a message and presses
 * send, which sends it with mode 1. The type chosen on the contact picker, 2 if absent, goes with
 * every batch.
 */
package com.weltevia.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityMultiCast extends BaseActivity {
    private Button btnSend;
    private EditText etMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multicast);
        btnSend = (Button) findViewById(R.id.btnSend);
        etMessage = (EditText) findViewById(R.id.etMessage);

        userIds = getIntent().getStringArrayListExtra(KEYS.USER_IDS);
        type = getIntent().getIntExtra(KEYS.TYPE,2);

        // Every later step depends on userIds, so the screen closes early when it is missing or
        // empty.
        if (userIds == null || userIds.size() == 0) {
            Toast.makeText(this, "No users selected!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        message = getIntent().getStringExtra(KEYS.QUOTE);

        // A quoted message is sent right away
        if(message!=null){
            // sendMultiCastQuote reads the text box, so the quote has to be placed there before
            // the call.
            etMessage.setText(message);
            try {
                sendMultiCastQuote();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ActivityMultiCast.this, "Failed", Toast.LENGTH_LONG).show();
            }
        }

        setUpActionBar();

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    sendMultiCastMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ActivityMultiCast.this, "Failed", Toast.LENGTH_LONG).show();
                }
            }
        });


    }


    /**
     * An empty box only shows a toast and leaves the screen open so the user can keep typing.
     */
    private void sendMultiCastMessage() throws Exception{
        if (etMessage.getText().length() == 0)
            Toast.makeText(ActivityMultiCast.this, "Message cannot be empty", Toast.LENGTH_SHORT).show();
        else {
            Toast.makeText(ActivityMultiCast.this, "Sending message", Toast.LENGTH_SHORT).show();
            // Recipients are sent in batches of 50
            List<String> ids = new ArrayList<>();
            // Example: 120 ids go out as three calls, with 50, 50 and then 20. The list is cleared
            // after each full batch so the next one starts empty.
            for (String id : userIds) {
                ids.add(id);
                if (ids.size() == 50) {
                    app.getXmppService().sendMultiCastMessage(etMessage.getText().toString(), ids, 1, type);
                    ids.clear();
                }
            }
            // Sends the remainder when the count is not a multiple of 50; when it is, nothing is
            // left and no extra call is made.
            if (ids.size() > 0)
                app.getXmppService().sendMultiCastMessage(etMessage.getText().toString(), ids, 1, type);
            Toast.makeText(ActivityMultiCast.this, "Sent", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Uses the same batching as sendMultiCastMessage, but with mode 3 and with no check for empty
     * text.
     */
    private void sendMultiCastQuote() throws  Exception{
        Toast.makeText(ActivityMultiCast.this, "Sending message", Toast.LENGTH_SHORT).show();
        List<String> ids = new ArrayList<>();
        for (String id : userIds) {
            ids.add(id);
            if (ids.size() == 50) {
                app.getXmppService().sendMultiCastMessage(etMessage.getText().toString(),ids, 3, type);
                ids.clear();
            }
        }
        if (ids.size() > 0)
            app.getXmppService().sendMultiCastMessage(etMessage.getText().toString(),ids, 3, type);


        Toast.makeText(ActivityMultiCast.this, "Sent", Toast.LENGTH_SHORT).show();

        finish();
    }

    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // userIds is non-null here, since onCreate returns before this point when it is missing.
        actionBar.setSubtitle(userIds.size()+" users selected");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private String message;
    private ArrayList<String> userIds;
    private int type;

    interface KEYS {
        public static final String USER_IDS = "USER_IDS";
        public static final String QUOTE = "QUOTE";
        public static final String TYPE = "TYPE";
    }
}
