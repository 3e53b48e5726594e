/*
 * Robolectric tests of ProfileViewActivity showing another user. The first test opens it from the
 * synced contacts list after that user has changed their profile on the server. It checks the
 * refreshed fields, the sync broadcast and the view count, then the call, email and chat actions;
 * chat hands its result code back to HomeActivity. The second builds the screen directly for a
 * stored contact and presses enquire. It expects the CHAT result and two chat messages, one to the
 * contact and one to a support account. api builds a new ProfileApi client on each call.
 */
package com.weltevia.activities;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weltevia.*;
import com.weltevia.fragments.ContactsFragment;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ProfileApi;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static com.weltevia.Accounts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfileViewTest extends AppTestCase {

    private ProfileApi api() {
        return new RequestHelper(app).getBuilder().create(ProfileApi.class);
    }

    @Test
    public void contactsProfileRefreshesAndOffersCallEmailAndChat() throws Exception {
        LoginData friend = Accounts.signUp("Carol Trader");
        signIn(Accounts.signUp("Profile Viewer").getUsername());
        // The device fixtures get an entry named Carol holding the friend's number, so the
        // contacts page can sync that user into its list.
        Accounts.Device.install("Carol", friend.getUsername());
        ContactsFragment page = Accounts.contactsPage(true);
        HomeActivity home = (HomeActivity) page.getActivity();
        ListView list = page.getView().findViewById(R.id.listViewContacts);
        await("the synced list", () -> titles(list).contains("Carol Trader"));
        // Gson parses the lenient JSON, with unquoted keys and single quotes, into the JsonObject
        // sent as the profile update.
        JsonObject fields = new Gson().fromJson("{company:'Carol Metals',email:'carol@metals.example'}", JsonObject.class);
        Accounts.as(friend, () -> api().updateProfileWithJson(fields).toBlocking().first());

        // Clicking the row only records a started intent; the activity is built from that intent
        // by hand below.
        list.performItemClick(null, 0, 0);
        Intent open = started(ProfileViewActivity.class.getName());
        ProfileViewActivity profile = Robolectric.buildActivity(ProfileViewActivity.class, open).setup().get();
        // The company was changed after the list synced, so seeing it proves the screen fetched
        // the profile again.
        await("the refreshed profile", () -> text(profile, R.id.tvCompany).equals("Carol Metals"));
        // The synced broadcast must carry Success set to true; its default of false fails the
        // match when the extra is missing.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.weltevia.broadcast.profile.synced".equals(i.getAction()) && i.getBooleanExtra("Success", false)));
        // Back as the friend, the one opening above must show as exactly one profile view.
        Accounts.as(friend, () -> assertEquals(1, api().getMyProfile().toBlocking().first().getUser().getProfileViews().getCount()));

        profile.findViewById(R.id.tvPhoneNumber).performClick();
        // The phone tap starts ACTION_DIAL with a tel: URI built from the friend's username.
        assertEquals(Uri.parse("tel:" + friend.getUsername()), started(Intent.ACTION_DIAL).getData());
        profile.findViewById(R.id.tvEmail).performClick();
        // The email tap opens a chooser, and the wrapped intent in EXTRA_INTENT carries the mailto
        // URI.
        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:carol@metals.example"), mail.getData());

        profile.findViewById(R.id.tvChat).performClick();
        // The profile's result code is handed to home as the result for the intent that opened it;
        // home then opens the chat and titles itself Chats.
        shadowOf(home).receiveResult(open, shadowOf(profile).getResultCode(), null);
        await("the chat", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(friend.getUser().Id, ((User) started(P2PMessagesActivity.class.getName()).getSerializableExtra("CONTACT")).Id);
        assertEquals("Chats", home.getSupportActionBar().getTitle());
    }

    @Test
    public void enquiryChatsTheContactAndAsksSupport() throws Exception {
        LoginData friend = Accounts.signUp("Dana Seller");
        signIn(Accounts.signUp("Keen Buyer").getUsername());
        // The support user is built by hand, and the assignment inside the call sets its
        // PhoneNumber before the backend is asked for the id.
        User contact = friend.getUser(), support = new User();
        contact.CombinedPhoneNumber = String.valueOf(contact.Id);
        support.Id = backend().userId(support.PhoneNumber = "+6500000000");
        support.CombinedPhoneNumber = String.valueOf(support.Id);
        DB.addOrUpdateContact(app, contact);
        DB.addOrUpdateContact(app, support);
        MessageTypeFilter chat = new MessageTypeFilter(Message.Type.chat);
        PacketCollector toFriend = ChatUsers.connect(contact.PhoneNumber).createPacketCollector(chat);
        PacketCollector toSupport = ChatUsers.connect(support.PhoneNumber).createPacketCollector(chat);

        List<Intent> connected = ChatUsers.listen(app, "com.weltevia.ACTION_XMPP_CONNECTED");
        // The screen is started directly with the contact in its CONTACT extra, without the
        // contacts list.
        Intent open = new Intent(app, ProfileViewActivity.class).putExtra("CONTACT", contact);
        ProfileViewActivity profile = Robolectric.buildActivity(ProfileViewActivity.class, open).setup().get();
        await("the chat connection", () -> !connected.isEmpty());
        profile.findViewById(R.id.btnEnquireProducts).performClick();
        // The enquire press sets the CHAT result code at once, before any message arrives.
        assertEquals(ProfileViewActivity.RESULTS.CHAT, shadowOf(profile).getResultCode());
        // Each slot keeps its message once polled; the short-circuit in the wait then stops it
        // from polling that collector again and losing what it already has.
        Message[] got = new Message[2];
        await("both messages", () -> (got[0] != null || (got[0] = (Message) toFriend.pollResult()) != null)
                && (got[1] != null || (got[1] = (Message) toSupport.pollResult()) != null));
        assertTrue(got[0].getBody().contains("I would like to enquire about your products."));
        // The support body must be JSON with the BROKERAGE_REQUEST category and text naming the
        // buyer and then the seller; passing the body as the assertion message shows it on
        // failure.
        assertTrue(got[1].getBody(), got[1].getBody().matches(".*\"fuzzy_match_category\":\"BROKERAGE_REQUEST\".*Keen Buyer\\(\\+\\d+\\)"
                + " wants to enquire about the products of Dana Seller\\(\\" + friend.getUsername() + "\\).*"));
    }
}
