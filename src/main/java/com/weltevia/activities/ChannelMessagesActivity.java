package com.weltevia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.weltevia.R;
import com.weltevia.adapters.CompanyFeedAdapter;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.utilities.AnalyticsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation with a followed channel ("CHANNEL"): its stored messages, and a text box that posts
 * to the channel. With "CHANNEL_INFO" true the channel's info page opens on top first.
 */
public class ChannelMessagesActivity extends BaseActivity {

    private Channel channel;
    private final List<SSMessage> messages = new ArrayList<>();
    private CompanyFeedAdapter adapter;
    private EditText etMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtil.logPageOpened("Channel_Messages_Page");
        setContentView(R.layout.activity_channel_messages);
        channel = (Channel) getIntent().getSerializableExtra("CHANNEL");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(channel.getName());
        }

        adapter = new CompanyFeedAdapter(this, messages);
        ((ListView) findViewById(R.id.lvMessages)).setAdapter(adapter);
        etMessage = (EditText) findViewById(R.id.etMessage);
        findViewById(R.id.btnSend).setOnClickListener(v -> send());

        if (savedInstanceState == null && getIntent().getBooleanExtra("CHANNEL_INFO", false)) {
            Intent i = new Intent(this, ChannelViewActivity.class);
            i.putExtra(ChannelViewActivity.KEYS.CHANNEL, channel);
            startActivity(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logPage("channel-page/" + channel.getId());
        LocalBroadcastManager.getInstance(this).registerReceiver(feedReceiver, new IntentFilter("com.weltevia.ACTION_CHANNEL_FEED"));
        loadMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedReceiver);
    }

    /**
     * Reloads the stored messages and marks the channel's conversation (category 3) read.
     */
    private void loadMessages() {
        messages.clear();
        messages.addAll(DB.getChannelMessages(this, channel.getId()));
        adapter.notifyDataSetChanged();
        Conversation c = DB.getConversationByReferenceId(this, Conversation.CATEGORIES.OA, channel.getId());
        if (c != null) {
            DB.MarkConversationAsRead(this, c);
        }
    }

    /**
     * Posts the text as a type 1 message; an empty box sends nothing.
     */
    private void send() {
        String text = etMessage.getText().toString().trim();
        if (text.length() > 0) {
            messages.add(app.getXmppService().sendChannelMessage(text, channel.getId(), 1));
            adapter.notifyDataSetChanged();
            etMessage.setText("");
        }
    }

    /**
     * XmppService announces each stored feed item with the channel's id.
     */
    private final BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("CHANNEL_ID", -1) == channel.getId()) {
                loadMessages();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
