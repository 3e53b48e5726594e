/*
 * Robolectric tests of ProfileSetup as sign-up opens it. open installs the device fixtures, starts
 * the activity with new_user set and waits until the industry spinner holds three entries.
 * myProfile reads the signed-in user back from the server through ProfileApi. The first test fills
 * every field, picks a gallery image and saves, then checks the home screen, the server data,
 * local preferences and a profile packet received by a contact. The second shows that a name of
 * spaces alone and a padded one-letter company are refused and nothing is saved.
 */
package com.weltevia.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.weltevia.*;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ProfileApi;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.junit.Test;

import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.weltevia.Accounts.started;
import static org.junit.Assert.*;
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
        // Blocks on the first item of the profile observable, so the caller gets the server's
        // current user on the test thread.
        return new RequestHelper(app).getBuilder().create(ProfileApi.class).getMyProfile().toBlocking().first().getUser();
    }

    @Test
    public void newUserSetsUpProfileWithAvatarAndContactsAreTold() throws Exception {
        User friend = Accounts.signUp("Bo Friend").getUser();
        // The contact record keeps the user id, as text, in CombinedPhoneNumber before
        // DB.addOrUpdateContact stores it.
        friend.CombinedPhoneNumber = String.valueOf(friend.Id);
        signIn(Accounts.signUp("New Trader").getUsername());
        DB.addOrUpdateContact(app, friend);
        // The friend's own chat connection collects packets carrying a "profile" extension in the
        // "xmpp:profile" namespace; the last wait polls it.
        PacketCollector told = ChatUsers.connect(friend.PhoneNumber).createPacketCollector(new PacketExtensionFilter("profile", "xmpp:profile"));

        // The listener is registered before open, so a connected broadcast sent while the screen
        // starts is still caught.
        List<Intent> connected = ChatUsers.listen(app, "com.weltevia.ACTION_XMPP_CONNECTED");
        ProfileSetup setup = open();
        await("connected", () -> !connected.isEmpty());
        ((EditText) setup.findViewById(R.id.fullName)).setText("Ann Lee");
        ((EditText) setup.findViewById(R.id.company)).setText("Acme Metals");
        ((EditText) setup.findViewById(R.id.designation)).setText("Buyer");
        ((Spinner) setup.findViewById(R.id.spinnerIndustryTypes)).setSelection(2);
        // Tapping the picture starts an ACTION_PICK intent, and its result is fed back with a
        // gallery item URI as though the user chose one.
        setup.findViewById(R.id.profilePicture).performClick();
        Intent pick = started(Intent.ACTION_PICK);
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Accounts.Device.galleryItem()));
        shadowOf(setup).clickMenuItem(R.id.action_done);

        // Home is started only after the save completes, so the test waits for any started
        // activity before checking which one it is.
        await("home", () -> shadowOf(setup).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), started(null).getComponent().getClassName());
        assertTrue(setup.isFinishing());
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());
        User saved = myProfile();
        assertEquals("Ann Lee Acme Metals Buyer Steel", saved.FirstName + " " + saved.Company + " " + saved.Role + " " + saved.getIndustry().getIndustryName());
        assertTrue(saved.ImgUrl.startsWith("profile/"));
        assertEquals(saved.ImgUrl, new UserPreferences(app).getImageUrl());
        // Spinner row 2, Steel, is stored in preferences as industry id 3.
        assertEquals("Ann Lee 3", new UserPreferences(app).getFullName() + " " + new UserPreferences(app).getIndustryId());
        await("the contact told", () -> told.pollResult() != null);
    }

    @Test
    public void nameAndCompanyAreRequired() throws Exception {
        signIn(Accounts.signUp("Rule Checker").getUsername());
        ProfileSetup setup = open();
        EditText name = setup.findViewById(R.id.fullName), company = setup.findViewById(R.id.company);
        name.setText("   ");
        company.setText("Acme");
        shadowOf(setup).clickMenuItem(R.id.action_done);
        // A name of three spaces gets the same error as an empty one, so spaces alone count as
        // empty.
        assertEquals("Name cannot be left empty", String.valueOf(name.getError()));

        name.setText("Ann");
        company.setText(" A ");
        shadowOf(setup).clickMenuItem(R.id.action_done);
        // With the name now valid, " A " is refused by the company check.
        assertEquals("Company name is mandatory.", String.valueOf(company.getError()));
        // This wait's condition is already true; it sits between the second attempt and the checks
        // that nothing was started or saved.
        await("a moment", () -> true);
        assertNull(shadowOf(setup).peekNextStartedActivity());
        // The server still holds the sign-up name, so neither refused attempt reached it.
        assertEquals("Rule Checker", myProfile().FirstName);
    }
}
