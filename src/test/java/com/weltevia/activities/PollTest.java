/*
 * Robolectric tests of polls that an admin contact sends into the user's chat. Chat packets carry
 * JSON with MessageType 7 for a poll question and 8 for a pointer to a poll's results. Received
 * questions are kept through Polls, and answering or skipping clears the current question. The
 * first test receives, answers, views and shares a poll over the chat server. The second stores a
 * poll directly, skips it and opens the results screen without a poll id.
 */
package com.weltevia.activities;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.weltevia.AppTestCase;
import com.weltevia.ChannelsSupport;
import com.weltevia.Launcher;
import com.weltevia.R;
import com.weltevia.receivers.ContactsSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.controllers.Polls;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.storage.models.polls.PollOption;
import com.weltevia.storage.models.polls.PollQuestion;
import com.weltevia.xmpp.packet_extensions.TimestampExtension;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PollTest extends AppTestCase {

    /**
     * The body is inserted raw, so it must already be valid JSON. A receipt request and a
     * timestamp of now are attached.
     */
    private static Message chat(int to, int type, String body) {
        Message m = new Message(to + "@chat.example", Message.Type.chat);
        m.setBody("{\"MessageType\":" + type + ",\"Body\":" + body + "}");
        m.addExtension(new DeliveryReceiptRequest());
        m.addExtension(new TimestampExtension(new Date()));
        return m;
    }

    /** Poll 1 of the backend (options 1 Yes, 2 No), as the admin sends it; open for a week. */
    private static String question() {
        // Dates are written in UTC without a zone suffix, the same pattern the second test parses
        // with.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // valid_until is now plus 7 × 86,400,000 ms, one week ahead, and time_to_send is now.
        return "{\"id\":1,\"question\":\"Will copper rise?\",\"caption\":\"Weekly poll\",\"valid_until\":\""
                + utc.format(new Date(System.currentTimeMillis() + 7 * 86400000L)) + "\",\"time_to_send\":\""
                + utc.format(new Date()) + "\",\"options\":[{\"id\":1,\"poll_id\":1,\"option\":\"Yes\"},"
                + "{\"id\":2,\"poll_id\":1,\"option\":\"No\"}]}";
    }

    @Test
    public void answerThePollInTheAdminChatThenSeeAndShareItsResults() throws Exception {
        List<Intent> connected = ChannelsSupport.listen("com.weltevia.ACTION_XMPP_CONNECTED");
        // session signs the number in and returns its chat user id, which is used as the packets'
        // recipient.
        int me = ChannelsSupport.session("+6591000501");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Launcher.launch();
        // The contact sync is started by hand so that the admin number becomes a stored contact.
        app.sendBroadcast(new Intent(app, ContactsSyncStarterReceiver.class));
        await("chat and the admin contact", () -> !connected.isEmpty() && DB.getContactByPhoneNumber(app, "+6590000000") != null);
        User admin = DB.getContactByPhoneNumber(app, "+6590000000");
        XMPPConnection adminChat = ChannelsSupport.connect("+6590000000");
        try {
            adminChat.sendPacket(chat(me, 7, question()));
            // A current poll question shows the type-7 packet was received and stored.
            await("the poll", () -> Polls.getCurrentPollQuestion(app) != null);

            Intent open = new Intent(app, P2PMessagesActivity.class).putExtra("CONTACT", admin);
            ActivityController<P2PMessagesActivity> chatScreen = Robolectric.buildActivity(P2PMessagesActivity.class, open).setup();
            P2PMessagesActivity chatActivity = chatScreen.get();
            // The chat with the admin shows the poll bar while a poll is open.
            assertEquals(View.VISIBLE, chatActivity.findViewById(R.id.wrapperPoll).getVisibility());
            chatActivity.findViewById(R.id.wrapperPollAnswer).performClick();
            PollAnswer answer = next(chatActivity, PollAnswer.class);
            assertEquals("1. Yes", ((TextView) answer.findViewById(R.id.tvPollOption1)).getText().toString());
            // submitting with no option picked only asks for one
            answer.findViewById(R.id.btnSubmit).performClick();
            // The submit tap with no option only shows a dialog and leaves the activity open.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            answer.findViewById(R.id.wrapperPollOption1).performClick();
            answer.findViewById(R.id.btnSubmit).performClick();
            await("the answer sent", answer::isFinishing);
            // Answering clears the current poll question.
            assertNull(Polls.getCurrentPollQuestion(app));
            String counted = ChannelsSupport.call("GET", "/api/v1.1/polls/1/results");
            // With one "Yes" answer, the server reports a ratio of 100.0 for that option.
            assertTrue(counted, counted.contains("{\"option\":\"Yes\",\"ratio\":100.0}"));

            // the admin then sends the poll's results, which the chat offers to open
            adminChat.sendPacket(chat(me, 8, "{\"poll_id\":1}"));
            await("the results message", () -> {
                List<SSMessage> rows = DB.getP2PMessages(app, String.valueOf(admin.Id), 50L);
                return !rows.isEmpty() && rows.get(rows.size() - 1).MessageType == 8;
            });
            // pause and resume make the open chat screen reload its messages, so the type-8 row
            // shows up.
            chatScreen.pause().resume();
            ListView list = chatActivity.findViewById(R.id.lvMessages);
            await("the results row", () -> list.getAdapter().getCount() > 0 && ((SSMessage) list.getAdapter()
                    .getItem(list.getAdapter().getCount() - 1)).MessageType == 8);
            int last = list.getAdapter().getCount() - 1;
            // A real row view from the adapter is passed with the click, in case the list's click
            // handling reads it.
            list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
            PollResults results = next(chatActivity, PollResults.class);
            TextView first = results.findViewById(R.id.pollItem1);
            await("the chart", () -> first.getVisibility() == View.VISIBLE);
            // The expected number is formatted with the default locale, so its decimal separator
            // matches the app's, e.g. "100.0% Yes".
            assertEquals(String.format(Locale.getDefault(), "%.1f", 100.0) + "% Yes", first.getText().toString());
            assertEquals("Will copper rise?", ((TextView) results.findViewById(R.id.tvPollQuestion)).getText().toString());

            shadowOf(results).clickMenuItem(R.id.action_share);
            Intent[] chooser = new Intent[1];
            await("the share chooser", () -> {
                // Started intents are consumed one per poll, and any that are not the chooser are
                // skipped.
                Intent next = shadowOf(results).getNextStartedActivity();
                if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser[0] = next;
                return chooser[0] != null;
            });
            Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("image/png", share.getType());
        } finally {
            adminChat.disconnect();
        }
    }

    @Test
    public void skippingStaysOnThePhoneAndResultsNeedAPoll() {
        ChannelsSupport.session("+6591000502");
        // The same poll JSON is parsed with the matching date pattern, then stored with its
        // options through Polls.
        PollQuestion poll = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(question(), PollQuestion.class);
        // Validity is set to one day ahead, so the poll is still open when skipped.
        poll.setValidUntil(new Date(System.currentTimeMillis() + 86400000L));
        Polls.saveQuestion(app, poll);
        for (PollOption o : poll.getOptions()) Polls.saveOption(app, o);
        // The server results are captured first, so skipping can be shown to leave them unchanged.
        String before = ChannelsSupport.call("GET", "/api/v1.1/polls/1/results");

        PollAnswer answer = Robolectric.buildActivity(PollAnswer.class,
                new Intent(app, PollAnswer.class).putExtra("POLL_QUESTION", poll)).setup().get();
        answer.findViewById(R.id.btnSkip).performClick();
        // Skipping finishes the activity at once, without waiting on the server.
        assertTrue(answer.isFinishing());
        assertNull(Polls.getCurrentPollQuestion(app));
        assertEquals(before, ChannelsSupport.call("GET", "/api/v1.1/polls/1/results"));

        // results opened without a poll id close with an error
        PollResults results = Robolectric.buildActivity(PollResults.class).setup().get();
        assertTrue(results.isFinishing());
        // The "Error" toast is the only feedback the results screen gives before closing.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }
}
