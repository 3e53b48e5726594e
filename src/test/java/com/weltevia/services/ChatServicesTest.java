/*
 * Exercises chat services against the test backend. A sent link must get a cached preview shown in
 * its message row. The restore screen must download recorded direct, poll and channel messages,
 * once per packet, either for its default range or for picked whole days, and finish even while
 * the screen is stopped. A push payload with a path must fetch, store and notify one message.
 */
package com.weltevia.services;

import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.AppTestCase;
import com.weltevia.R;
import com.weltevia.activities.P2PMessagesActivity;
import com.weltevia.activities.P2PMessagesTest;
import com.weltevia.activities.RestoreActivity;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.BaiduPushReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.controllers.OembedCache;
import com.weltevia.storage.controllers.Polls;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


public class ChatServicesTest extends AppTestCase {

    @Test
    public void linkPreviewFetchedCachedAndShown() {
        P2PMessagesTest.signInWithContact(this);
        P2PMessagesActivity chat = P2PMessagesTest.openChat(app);
        // The link points at the local backend so the preview fetch is served by the test server.
        String url = "http://127.0.0.1:" + backend().port() + "/market-news";
        ((EditText) chat.findViewById(R.id.text_et)).setText("See " + url + " today");
        chat.findViewById(R.id.send_text_button).performClick();
        ListView list = chat.findViewById(R.id.lvMessages);
        // Preview fetching is asynchronous; the cache entry signals that the row can now be drawn
        // with its preview.
        await("the preview", () -> OembedCache.get(app, url) != null);
        // Building row 0 with no recycled view renders it fresh from the adapter's current data.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Market-news", ((TextView) row.findViewById(R.id.tvOembedTitle)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.wrapperOembed).getVisibility());
    }

    @Test
    public void restoreBringsBackMessagesAndPolls() {
        signIn("+6500000000");
        int me = new UserPreferences(app).getId();
        long now = System.currentTimeMillis() / 1000;
        // recordMessage takes the sender first and then the recipient, so this message comes in
        // from user 3 and the next one goes out to that user. Timestamps are in seconds, placing
        // all four messages within the last day (86400 seconds).
        backend().recordMessage(3, me, "{\"MessageType\":1,\"Body\":\"Old offer\"}", now - 86400, "old-1");
        backend().recordMessage(me, 3, "{\"MessageType\":1,\"Body\":\"My old reply\"}", now - 80000, "old-2");
        // Message type 7 carries a poll object whose id 41 is looked up after the restore.
        backend().recordMessage(1, me, "{\"MessageType\":7,\"Body\":{\"id\":41,\"question\":\"Copper up?\",\"state\":\"ongoing\","
                + "\"valid_until\":\"2099-01-01T00:00:00\",\"options\":[{\"id\":1,\"poll_id\":41,\"option\":\"Yes\"}]}}", now - 70000, "old-3");
        backend().recordChannelMessage(112, me, "{\"MessageType\":1,\"Body\":\"Copper offer\"}", now - 60000, "old-4");
        restore();
        assertTrue(DB.getMessageByPacketId(app, "old-1").Incoming);
        assertFalse(DB.getMessageByPacketId(app, "old-2").Incoming);
        // the chat's last message is the own reply
        assertFalse(DB.getP2PConversationByUserId(app, 3).Incoming);
        assertNotNull(Polls.getPollQuestion(app, 41));
        // a channel post is stored once, however often the range is restored
        restore();
        assertEquals(1, DB.getMessagesByPacketId(app, "old-4").size());
    }

    private static void restore() {
        // Toasts are reset so that a "Restore Complete" left from an earlier restore cannot end
        // the wait early.
        ShadowToast.reset();
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        await("the restore page", () -> restore.findViewById(R.id.btnRestore) != null);
        restore.findViewById(R.id.btnRestore).performClick();
        // The latest dialog right after the click is the restore's progress dialog, which must end
        // at its maximum and be dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        await("the restore", () -> "Restore Complete".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(progress.getMax(), progress.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void pickedDaysRestoreWholeAndAPausedRestoreEnds() {
        signIn("+6500000000");
        int me = new UserPreferences(app).getId();
        Calendar today = Calendar.getInstance();
        // Zeroing the time fields gives today's midnight M, and the clones step back whole days.
        // With these values early-1 is at M minus two days plus 1 s, late-1 is at M minus 1 s
        // (still yesterday), and today-1 is at M plus 1 s.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar twoDaysAgo = (Calendar) today.clone();
        twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
        backend().recordMessage(3, me, "{\"MessageType\":1,\"Body\":\"Early\"}", twoDaysAgo.getTimeInMillis() / 1000 + 1, "early-1");
        backend().recordMessage(3, me, "{\"MessageType\":1,\"Body\":\"Late\"}", today.getTimeInMillis() / 1000 - 1, "late-1");
        backend().recordMessage(3, me, "{\"MessageType\":1,\"Body\":\"Today\"}", today.getTimeInMillis() / 1000 + 1, "today-1");

        ActivityController<RestoreActivity> screen = Robolectric.buildActivity(RestoreActivity.class).setup();
        RestoreActivity restore = screen.get();
        await("the restore page", () -> restore.findViewById(R.id.btnRestore) != null);
        pick(restore, R.id.tvFromDate, twoDaysAgo);
        pick(restore, R.id.tvToDate, yesterday);
        restore.findViewById(R.id.btnRestore).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // the user leaves while the restore runs and comes back after it ends
        screen.pause().stop();
        await("the restore", () -> !progress.isShowing());
        screen.start().resume();
        // The picked To date, yesterday, counts as a whole day, so late-1 is restored while
        // today-1, two seconds later, is not.
        assertNotNull(DB.getMessageByPacketId(app, "early-1"));
        assertNotNull(DB.getMessageByPacketId(app, "late-1"));
        assertNull(DB.getMessageByPacketId(app, "today-1"));
    }

    private static void pick(RestoreActivity restore, int field, Calendar day) {
        restore.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog's are, so the fields pass through
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button applies the date; waiting for the dialog to close orders the next
        // pick or click after it.
        await("the picked date", () -> !picker.isShowing());
    }

    @Test
    public void pushFetchesStoresAndNotifies() {
        signIn("+6500000000");
        int me = new UserPreferences(app).getId();
        int id = backend().recordMessage(3, me, "{\"MessageType\":1,\"Body\":\"Pushed offer\"}", System.currentTimeMillis() / 1000, "push-1");
        // The payload gives the path, the sender id and the backend message id that the receiver
        // fetches.
        new BaiduPushReceiver().onMessage(app, "{\"path\":\"P2P\",\"id\":3,\"message\":\"New message\",\"message_id\":\"" + id + "\"}", null);
        await("the pushed message", () -> DB.getP2PMessages(app, "3", 40L).size() == 1);
        assertEquals("Pushed offer", DB.getP2PMessages(app, "3", 40L).get(0).Body);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // a payload of the old format (no path) is not fetched
        new BaiduPushReceiver().onMessage(app, "{\"id\":3,\"message\":\"old\"}", null);
        runStartedServices();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
