/*
 * Covers the recipient chooser from two entry points. In the first, a PDF shared in from another
 * app must go to the chosen conversation as a type 5 message. In the second, a chat message is
 * forwarded to another conversation. chooser() finds the chooser among the intents a host started
 * and builds it, storing that intent in a one-slot array so the test can route the result back
 * later. pick() selects a row on a tab, confirms the dialog and returns the chooser's result
 * intent.
 */
package com.weltevia.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.weltevia.AppTestCase;
import com.weltevia.ChatUsers;
import com.weltevia.R;
import com.weltevia.receivers.ProfileSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.SSMessage;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChooseRecipientTest extends AppTestCase {

    private static ActivityChooseRecipient chooser(Activity host, Intent[] started) {
        // Each poll drains every started intent and keeps the last one aimed at the chooser.
        // Intents without a component, such as implicit ones, are skipped.
        await("the chooser", () -> {
            Intent i;
            while ((i = shadowOf(host).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(ActivityChooseRecipient.class.getName())) {
                    // A one-element array is used because a lambda cannot assign a local variable,
                    // and the caller needs this intent for receiveResult.
                    started[0] = i;
                }
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(ActivityChooseRecipient.class, started[0]).setup().get();
    }

    private static Intent pick(ActivityChooseRecipient chooser, int tab, int row) {
        ((ViewPager) chooser.findViewById(R.id.viewPager)).setCurrentItem(tab);
        // The condition is true at once, so this await only gives queued work a turn before the
        // tab's list is read.
        await("the tab", () -> true);
        ListView list = (ListView) ((ViewPager) chooser.findViewById(R.id.viewPager)).getChildAt(tab).findViewById(R.id.lvChats);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the choice", chooser::isFinishing);
        return shadowOf(chooser).getResultIntent();
    }

    @Test
    public void sharedPdfGoesToTheChosenContact() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        XMPPConnection peer = ChatUsers.connect("+15550100000");
        PacketCollector inbox = ChatUsers.inbox(peer);
        try {
            P2PMessagesTest.signInWithContact(this);
            File pdf = ChatFilesTest.write(new File(app.getCacheDir(), "terms.pdf"), "%PDF-1.4 terms");
            // another app shares the PDF with this one
            Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf));
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, share).setup().get();
            Intent[] started = new Intent[1];
            ActivityChooseRecipient chooser = chooser(home, started);
            // Row 1 on tab 1 is expected to be the conversation whose reference id is 3, which the
            // next line checks.
            Intent result = pick(chooser, 1, 1);
            assertEquals(3, ((Conversation) result.getSerializableExtra("RECIPIENT")).getReferenceId());
            shadowOf(home).receiveResult(started[0], Activity.RESULT_OK, result);
            await("the chat", () -> shadowOf(home).peekNextStartedActivity() != null);
            P2PMessagesActivity chat = next(home, P2PMessagesActivity.class);
            Message[] got = new Message[1];
            await("the PDF sent", () -> (got[0] = (Message) inbox.pollResult()) != null);
            assertEquals(5, new JsonParser().parse(got[0].getBody()).getAsJsonObject().get("MessageType").getAsInt());
            // The chat shows exactly one row: the shared PDF.
            assertEquals(1, ((ListView) chat.findViewById(R.id.lvMessages)).getCount());
        } finally {
            peer.disconnect();
        }
    }

    @Test
    public void messageForwardedToAChat() {
        P2PMessagesTest.signInWithContact(this);
        // Syncs the profile of uid 1, so a second contact exists to forward to.
        app.sendBroadcast(new Intent(app, ProfileSyncStarterReceiver.class).putExtra("uid", "1"));
        await("the second contact", () -> DB.getContactById(app, 1) != null);
        Date hi = new Date(System.currentTimeMillis() - 60000);
        // Seeds a conversation and one earlier message for contact 1. This is why that chat shows
        // two rows after the forward.
        DB.addConversation(app, new Conversation(null, 1, 1, true, "Hi", hi, 0));
        DB.addMessage(app, new SSMessage(null, 1, true, 1, 3, "Hi", hi, "hi-1"));
        P2PMessagesActivity chat = P2PMessagesTest.openChat(app);
        ((EditText) chat.findViewById(R.id.text_et)).setText("Copper at 6200");
        chat.findViewById(R.id.send_text_button).performClick();
        ListView list = chat.findViewById(R.id.lvMessages);
        // Long-pressing row 0, the message just sent, opens the menu that holds the forward
        // action.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(chat).clickMenuItem(R.id.action_forward);
        Intent[] started = new Intent[1];
        ActivityChooseRecipient chooser = chooser(chat, started);
        // Finds conversation 1's row from its position in getP2PConversations, on the assumption
        // that the chooser's first tab lists chats in the same order.
        int row = 0;
        while (DB.getP2PConversations(app).get(row).getReferenceId() != 1) {
            row++;
        }
        Intent result = pick(chooser, 0, row);
        shadowOf(chat).receiveResult(started[0], Activity.RESULT_OK, result);
        // The forwarded text is the second stored message of conversation 1, after the seeded Hi.
        assertEquals("Copper at 6200", DB.getP2PMessages(app, "1", 10L).get(1).Body);
        // After the forward, the chat switches to the recipient, so the title shows that contact's
        // name.
        assertEquals("TradeHub Admin", chat.getSupportActionBar().getTitle().toString());
        // the chat shows the recipient's earlier message too
        assertEquals(2, list.getCount());
    }
}
