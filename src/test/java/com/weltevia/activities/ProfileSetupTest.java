package com.weltevia.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.weltevia.Accounts;
import com.weltevia.AppTestCase;
import com.weltevia.R;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ProfileApi;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileSetupTest extends AppTestCase {

    /** ProfileSetup as sign-up opens it, with its industries loaded. */
    private ProfileSetup open() throws Exception {
        Accounts.Device.install();
        Intent intent = new Intent(app, ProfileSetup.class).putExtra("new_user", true);
        ProfileSetup setup = Robolectric.buildActivity(ProfileSetup.class, intent).setup().get();
        Spinner industries = setup.findViewById(R.id.spinnerIndustryTypes);
        await("the industries", () -> industries.getCount() == 3);
        return setup;
    }

    private User myProfile() {
        return new RequestHelper(app).getBuilder().create(ProfileApi.class).getMyProfile().toBlocking().first().getUser();
    }

    @Test
    public void newUserSetsUpProfileWithAvatarAndContactsAreTold() throws Exception {
        LoginData friend = Accounts.signUp("Bo Friend");
        User contact = friend.getUser();
        contact.CombinedPhoneNumber = String.valueOf(contact.Id);
        Accounts.use(Accounts.signUp("New Trader"));
        DB.addOrUpdateContact(app, contact);
        XMPPConnection friendChat = Accounts.chat(friend);
        PacketCollector told = friendChat.createPacketCollector(new PacketExtensionFilter("profile", "xmpp:profile"));

        ProfileSetup setup = open();
        ((EditText) setup.findViewById(R.id.fullName)).setText("Ann Lee");
        ((EditText) setup.findViewById(R.id.company)).setText("Acme Metals");
        ((EditText) setup.findViewById(R.id.designation)).setText("Buyer");
        ((Spinner) setup.findViewById(R.id.spinnerIndustryTypes)).setSelection(2);
        setup.findViewById(R.id.profilePicture).performClick();
        Intent pick = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Accounts.Device.galleryItem()));
        shadowOf(setup).clickMenuItem(R.id.action_done);

        await("home", () -> shadowOf(setup).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());
        User saved = myProfile();
        assertEquals("Ann Lee", saved.FirstName);
        assertEquals("Acme Metals", saved.Company);
        assertEquals("Buyer", saved.Role);
        assertEquals("Steel", saved.getIndustry().getIndustryName());
        assertTrue(saved.ImgUrl, saved.ImgUrl.startsWith("profile/"));
        UserPreferences pm = new UserPreferences(app);
        assertEquals("Ann Lee", pm.getFullName());
        assertEquals(3, pm.getIndustryId());
        Packet[] packet = new Packet[1];
        await("the contact told", () -> (packet[0] = told.pollResult()) != null);
        assertTrue(packet[0].getFrom().startsWith(pm.getId() + "@"));
        friendChat.disconnect();
    }

    @Test
    public void nameAndCompanyAreRequired() throws Exception {
        Accounts.use(Accounts.signUp("Rule Checker"));
        ProfileSetup setup = open();
        EditText name = setup.findViewById(R.id.fullName), company = setup.findViewById(R.id.company);
        name.setText("   ");
        company.setText("Acme");
        shadowOf(setup).clickMenuItem(R.id.action_done);
        assertEquals("Name cannot be left empty", String.valueOf(name.getError()));

        name.setText("Ann");
        company.setText(" A ");
        shadowOf(setup).clickMenuItem(R.id.action_done);
        assertEquals("Company name is mandatory.", String.valueOf(company.getError()));
        await("a moment", () -> true);
        assertNull(shadowOf(setup).peekNextStartedActivity());
        assertEquals("Rule Checker", myProfile().FirstName);
    }
}
