/*
 * Checks the quote attachment in a chat. fillBlankQuote walks ChooseQuote and CreateQuote by hand
 * and types a price into the last row of a blank form. It then returns ChooseQuote's result
 * intent. The test passes that result through ChatFilesTest.attach, so the peer must receive a
 * type 3 message containing the price. Tapping the message must then open QuotePager showing it.
 */
package com.weltevia.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.gson.JsonObject;
import com.weltevia.AppTestCase;
import com.weltevia.ChatUsers;
import com.weltevia.Launcher;
import com.weltevia.R;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatQuotesTest extends AppTestCase {

    static Intent fillBlankQuote(Activity host, String price) {
        ChooseQuote choose = next(host, ChooseQuote.class);
        choose.findViewById(R.id.createEmptyForm).performClick();
        // The request intent is read with peek before next() takes the started activity, because
        // receiveResult needs the exact intent that was started for a result.
        Intent createIntent = shadowOf(choose).peekNextStartedActivityForResult().intent;
        CreateQuote create = next(choose, CreateQuote.class);
        TableLayout rows = create.findViewById(R.id.wrapper);
        // The price goes into the value field of the form's last table row.
        TableRow last = (TableRow) rows.getChildAt(rows.getChildCount() - 1);
        ((EditText) last.findViewById(R.id.editquoteValue)).setText(price);
        shadowOf(create).clickMenuItem(R.id.action_done);
        // The done action must finish CreateQuote. Its result is then routed back to ChooseQuote
        // by hand.
        assertTrue(create.isFinishing());
        shadowOf(choose).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        assertTrue(choose.isFinishing());
        return shadowOf(choose).getResultIntent();
    }

    @Test
    public void quoteSentFromChatAndOpened() throws Exception {
        XMPPConnection peer = ChatUsers.connect("+15550100000");
        PacketCollector inbox = ChatUsers.inbox(peer);
        try {
            P2PMessagesTest.signInWithContact(this);
            P2PMessagesActivity chat = P2PMessagesTest.openChat(app);
            // attach calls fillBlankQuote only after the picker has started, so ChooseQuote is
            // already queued when next() looks for it.
            JsonObject sent = ChatFilesTest.attach(chat, R.id.tvSendTable, () -> fillBlankQuote(chat, "USD 6200"), inbox);
            assertEquals(3, sent.get("MessageType").getAsInt());
            assertTrue(sent.get("Body").getAsString().contains("USD 6200"));
            ListView list = chat.findViewById(R.id.lvMessages);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            QuotePager opened = next(chat, QuotePager.class);
            // The pager fills its content asynchronously, so the test polls the screen's
            // description until the price appears.
            await("the quote shown", () -> Launcher.describe(opened).contains("USD 6200"));
        } finally {
            peer.disconnect();
        }
    }
}
