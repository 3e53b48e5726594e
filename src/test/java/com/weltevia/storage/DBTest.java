/*
 * Robolectric tests of the DB helper over the test application. The database is cleared before
 * each test. A conversation and a message are written and read back through the P2P queries and by
 * packet id, and the unique Category plus ReferenceId rule is checked.
 */
package com.weltevia.storage;

import android.content.Context;

import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.SSMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clear() {
        // Clearing private data first keeps each test's counts free of rows left by another test.
        DB.clearPrivateData(context);
    }

    @Test
    public void conversationAndMessageReadBack() {
        DB.addConversation(context, new Conversation(42));
        // The message belongs to user 42's conversation and carries packet id p-1, the key read
        // back below.
        DB.addMessage(context, new SSMessage(null, 42, true, 1, 3, "hello", new Date(), "p-1"));

        Conversation c = DB.getP2PConversationByUserId(context, 42);
        assertNotNull(c);
        List<SSMessage> messages = DB.getP2PMessages(context, "42", 20L);
        assertEquals(1, messages.size());
        assertEquals("hello", messages.get(0).Body);
        assertEquals("p-1", DB.getMessageByPacketId(context, "p-1").PacketId);
    }

    @Test
    public void oneConversationPerCategoryAndReference() {
        DB.addConversation(context, new Conversation(7));
        try {
            DB.addConversation(context, new Conversation(7));
            fail("a second P2P conversation with the same reference was stored");
        } catch (RuntimeException expected) {
            // the unique Category + ReferenceId combo refuses it
        }
        assertEquals(1, DB.getP2PConversations(context).size());
        // the same reference under another category is a conversation of its own
        DB.addConversation(context, new Conversation("group", 7));
        assertNotNull(DB.getConversationByReferenceId(context, SSMessage.CATEGORIES.GROUP, 7));
    }
}
