/*
 * Robolectric tests of the signed-in home screen: the drawer's unread badge, the order in which
 * Back closes the drawer, warns and exits, the registration of Baidu and Firebase push ids, and
 * where a tap on each kind of posted notification leads. Each test signs in through AppTestCase
 * helpers and then drives HomeActivity directly. Because the app's reactions arrive after the
 * triggering call, the tests use await instead of checking at once. Posted notifications are read
 * back from the shadow NotificationManager and replayed as the intent that starts HomeActivity.
 */
package com.weltevia.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.AppTestCase;
import com.weltevia.Launcher;
import com.weltevia.R;
import com.weltevia.fragments.ChatsFragment;
import com.weltevia.fragments.DataGateFragment;
import com.weltevia.preferences.DevicePreferences;
import com.weltevia.preferences.NotificationPreferences;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.push.MyFirebaseInstanceIDService;
import com.weltevia.receivers.BaiduPushReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.utilities.NotificationUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestCase {

    /**
     * Number that most tests here sign in with; backend().pushIds(PHONE) looks up the same
     * account.
     */
    private static final String PHONE = "+6500000000";

    /**
     * findFragmentByTag returns null when no fragment carries the tag, so instanceof checks on the
     * result simply fail rather than throw.
     */
    private Fragment page(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
    }

    @Test
    public void drawerBadgeFollowsConversationUpdates() {
        HomeActivity home = signedInHome(PHONE);
        ListView drawer = home.findViewById(R.id.list_slidermenu);
        // Row 1 of the drawer list holds the unread badge; it starts hidden because the fresh
        // account has no unread conversation.
        TextView count = drawer.getChildAt(1).findViewById(R.id.tvCount);
        assertEquals(View.GONE, count.getVisibility());

        Conversation unread = new Conversation(null, 1, 7, true, "hi", new Date(), 3);
        // Adding one conversation marked unread should show the badge with the text "1", the
        // number of unread conversations.
        DB.addConversation(home, unread);
        await("the badge", () -> count.getVisibility() == View.VISIBLE);
        assertEquals("1", count.getText().toString());

        // Zeroing Unread and writing the conversation back should hide the badge again, so the
        // badge follows updates as well as inserts.
        unread.Unread = 0;
        DB.updateConversation(home, unread);
        await("the badge to go", () -> count.getVisibility() == View.GONE);
    }

    /** Runs the drawer's slide to its end, as the frames drawn on a device would. */
    private static void slide(HomeActivity home) {
        DrawerLayout layout = home.findViewById(R.id.drawer_layout);
        // Fifty steps of 20 ms advance one simulated second; computeScroll moves the drawer's
        // scroller once per step, as a drawn frame would.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            layout.computeScroll();
        }
    }

    @Test
    public void backClosesTheOpenDrawerFirstThenWarnsThenExits() {
        // First Back with the drawer open only closes it; the second reopens it and shows the exit
        // toast; only the third finishes the activity.
        HomeActivity home = signedInHome(PHONE);
        DrawerLayout layout = home.findViewById(R.id.drawer_layout);
        layout.openDrawer(home.findViewById(R.id.list_slidermenu));
        slide(home);
        assertTrue(home.isDrawerOpen());
        home.onBackPressed();
        slide(home);
        assertFalse(home.isDrawerOpen());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        slide(home);
        assertTrue(home.isDrawerOpen());
        assertEquals(home.getString(R.string.toast_text_press_back_to_exit), ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void pushIdsFromBaiduAndFirebaseAreRegistered() {
        signIn(PHONE);
        // onBind stores the Baidu user and channel ids, and onTokenRefresh stores an FCM id that
        // starts with "fcm-".
        new BaiduPushReceiver().onBind(app, 0, "app", "baidu-user", "baidu-channel", "req");
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        String fcm = new DevicePreferences(app).getFcmId();
        assertTrue(fcm.startsWith("fcm-"));

        Launcher.launch();
        UserPreferences pm = new UserPreferences(app);
        await("push registration", pm::isPushIdRegistered);
        // The backend keeps all three ids in this order: Baidu user, Baidu channel, then the FCM
        // token.
        assertEquals(Arrays.asList("baidu-user", "baidu-channel", fcm), backend().pushIds(PHONE));

        // a new FCM token registers again
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertFalse(pm.isPushIdRegistered());
    }

    @Test
    public void aBaiduIdWithoutItsChannelIsNotSent() {
        signIn("+6591000951");
        // Only the Baidu id is set and no channel, so after launch the flag stays false and the
        // backend has no record for the number.
        new DevicePreferences(app).setBaiduId("baidu-only");
        Launcher.launch();
        // The condition is already true, so this await serves only to let the launch settle before
        // the flag is read.
        await("the start", () -> true);
        assertFalse(new UserPreferences(app).isPushIdRegistered());
        assertNull(backend().pushIds("+6591000951"));
    }

    /** Taps the notification the app posted: HomeActivity starts with its intent. */
    private HomeActivity tap() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is the only notification left, because every call ends with cancelAll before the
        // next one is posted.
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        Intent intent = shadowOf(posted.contentIntent).getSavedIntent();
        // Clearing every posted notification lets the next call to tap pick up the next
        // notification at index 0.
        nm.cancelAll();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        await("the page", () -> true);
        return home;
    }

    @Test
    public void notificationTapOpensItsTargetAndDropsIt() {
        // Contact 1 and channel 112 are stored first so that the notification targets resolve to a
        // real contact and channel.
        signIn(PHONE);
        User ann = new User();
        ann.Id = 1;
        ann.CombinedPhoneNumber = "1";
        ann.FirstName = "Ann";
        DB.addOrUpdateContact(app, ann);
        Channel news = new Channel();
        news.setId(112);
        DB.addOrUpdateChannel(app, news);
        NotificationPreferences stored = new NotificationPreferences(app);

        NotificationUtils.triggerNotification(app, "Ann", "hello", 1, "1");
        // Open notifications are kept in NotificationPreferences under a prefix plus id: contact 1
        // becomes "P2P1", channel 112 "CHANNEL112", group conversation 40 "GROUP40".
        assertTrue(stored.contains("P2P1"));
        HomeActivity home = tap();
        assertFalse(stored.contains("P2P1"));
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(P2PMessagesActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen receives the stored contact as the serialized "CONTACT" extra, with Id
        // 1.
        assertEquals(1, ((User) chat.getSerializableExtra("CONTACT")).Id);

        NotificationUtils.triggerCompanyFeedNotification(app, "News", "update", 112);
        home = tap();
        assertFalse(stored.contains("CHANNEL112"));
        Intent channel = shadowOf(home).getNextStartedActivity();
        assertEquals(ChannelMessagesActivity.class.getName(), channel.getComponent().getClassName());

        NotificationUtils.triggerNewContactNotification(app, "Ann", 1);
        // A new-contact notice for contact 1 also opens the person-to-person chat.
        home = tap();
        assertEquals(P2PMessagesActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        NotificationUtils.triggerGroupNotification(app, "Team", "hi", new Conversation("hi", 40));
        assertTrue(stored.contains("GROUP40"));
        home = tap();
        assertFalse(stored.contains("GROUP40"));
        // A group notice does not start another activity; it switches the home screen's current
        // page to the chats list.
        assertTrue(page(home) instanceof ChatsFragment);

        NotificationUtils.triggerDataPageNotification(app, "Prices", "new prices");
        assertTrue(page(tap()) instanceof DataGateFragment);

        // a chat notice keeps its own target while a data notice is posted beside it
        NotificationUtils.triggerNotification(app, "Ann", "hello", 1, "1");
        NotificationUtils.triggerDataPageNotification(app, "Prices", "new prices");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by its own id, the chat notice still carries PATH "P2P" after the data notice
        // was posted.
        Notification chatNotice = shadowOf(nm).getNotification(NotificationUtils.SS_MSG_NOTIF_ID);
        assertEquals("P2P", shadowOf(chatNotice.contentIntent).getSavedIntent().getStringExtra("PATH"));
    }
}
