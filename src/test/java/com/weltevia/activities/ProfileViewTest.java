package com.weltevia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.weltevia.Accounts;
import com.weltevia.AppTestCase;
import com.weltevia.R;
import com.weltevia.fragments.ContactsFragment;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ProfileApi;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;

import static com.weltevia.Accounts.started;
import static com.weltevia.Accounts.text;
import static com.weltevia.Accounts.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileViewTest extends AppTestCase {

    private ProfileApi api() {
        return new RequestHelper(app).getBuilder().create(ProfileApi.class);
    }

    @Test
    public void contactsProfileRefreshesAndOffersCallEmailAndChat() throws Exception {
        LoginData friend = Accounts.signUp("Carol Trader");
        Accounts.use(Accounts.signUp("Profile Viewer"));
        Accounts.Device.install("Carol", friend.getUsername());
        ContactsFragment page = Accounts.contactsPage(true);
        HomeActivity home = (HomeActivity) page.getActivity();
        ListView list = page.getView().findViewById(R.id.listViewContacts);
        await("the synced list", () -> titles(list).contains("Carol Trader"));
        JsonObject fields = new JsonObject();
        fields.addProperty("company", "Carol Metals");
        fields.addProperty("email", "carol@metals.example");
        Accounts.as(friend, () -> api().updateProfileWithJson(fields).toBlocking().first());

        int row = titles(list).indexOf("Carol Trader");
        list.performItemClick(null, row, row);
        Intent open = started(ProfileViewActivity.class.getName());
        ProfileViewActivity profile = Robolectric.buildActivity(ProfileViewActivity.class, open).setup().get();
        await("the refreshed profile", () -> text(profile, R.id.tvCompany).equals("Carol Metals"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.weltevia.broadcast.profile.synced".equals(i.getAction()) && i.getBooleanExtra("Success", false)));
        assertEquals("Carol Metals", DB.getContactById(app, friend.getUser().Id).Company);
        Accounts.as(friend, () -> assertEquals(1, api().getMyProfile().toBlocking().first().getUser().getProfileViews().getCount()));

        profile.findViewById(R.id.tvPhoneNumber).performClick();
        assertEquals(Uri.parse("tel:" + friend.getUsername()), started(Intent.ACTION_DIAL).getData());
        profile.findViewById(R.id.tvEmail).performClick();
        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:carol@metals.example"), mail.getData());

        profile.findViewById(R.id.tvChat).performClick();
        assertTrue(profile.isFinishing());
        shadowOf(home).receiveResult(open, shadowOf(profile).getResultCode(), null);
        await("the chat", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chat = started(null);
        assertEquals(P2PMessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend.getUser().Id, ((User) chat.getSerializableExtra("CONTACT")).Id);
        assertEquals("Chats", home.getSupportActionBar().getTitle());
    }

    @Test
    public void enquiryChatsTheContactAndAsksSupport() throws Exception {
        LoginData friend = Accounts.signUp("Dana Seller"), support = Accounts.logIn("+6500000000");
        Accounts.use(Accounts.signUp("Keen Buyer"));
        User contact = friend.getUser(), admin = support.getUser();
        contact.CombinedPhoneNumber = String.valueOf(contact.Id);
        admin.CombinedPhoneNumber = String.valueOf(admin.Id);
        DB.addOrUpdateContact(app, contact);
        DB.addOrUpdateContact(app, admin);
        PacketCollector toFriend = Accounts.chat(friend).createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        PacketCollector toSupport = Accounts.chat(support).createPacketCollector(new MessageTypeFilter(Message.Type.chat));

        boolean[] connected = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected[0] = true;
            }
        }, new IntentFilter("com.weltevia.ACTION_XMPP_CONNECTED"));
        Intent open = new Intent(app, ProfileViewActivity.class).putExtra("CONTACT", contact);
        ProfileViewActivity profile = Robolectric.buildActivity(ProfileViewActivity.class, open).setup().get();
        await("the chat connection", () -> connected[0]);
        profile.findViewById(R.id.btnEnquireProducts).performClick();
        assertEquals(ProfileViewActivity.RESULTS.CHAT, shadowOf(profile).getResultCode());
        Message[] got = new Message[2];
        await("both messages", () -> (got[0] != null || (got[0] = (Message) toFriend.pollResult()) != null)
                && (got[1] != null || (got[1] = (Message) toSupport.pollResult()) != null));
        assertTrue(got[0].getBody(), got[0].getBody().contains("I would like to enquire about your products."));
        assertTrue(got[1].getBody(), got[1].getBody().contains("Keen Buyer(" + new UserPreferences(app).getPhoneNumber()
                + ") wants to enquire about the products of Dana Seller(" + friend.getUsername() + ")"));
        assertTrue(got[1].getBody(), got[1].getBody().contains("\"fuzzy_match_category\":\"BROKERAGE_REQUEST\""));
    }
}
