/*
 * Checks the settings page reached from the side drawer. settings() signs in, stores the home
 * activity in a field, and opens the page. page(), opens and shared all read that field, so
 * settings() has to run before them. The tests cover the profile shortcut, the notification and
 * read-report switches, the sub-pages, the referral share text, the entries shown only for certain
 * numbers, and the developer page, where new hosts are saved and tooltip flags are reset.
 */
package com.weltevia.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.AppTestCase;
import com.weltevia.R;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.ProfileSelfEditActivity;
import com.weltevia.preferences.PopupPreferences;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.utilities.DeveloperControl;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    private HomeActivity home;

    private View settings(String phone) {
        home = signedInHome(phone);
        ListView drawer = home.findViewById(R.id.list_slidermenu);
        // Settings is the sixth drawer entry.
        drawer.performItemClick(null, 5, 5);
        await("the settings page", () -> page() instanceof SettingsFragment);
        return page().getView();
    }

    private Fragment page() {
        // Whatever fragment currently fills the frame container.
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private void opens(View settings, int entry, Class<?> type) {
        settings.findViewById(entry).performClick();
        await(type.getSimpleName(), () -> type.isInstance(page()));
        // Popping the back stack right away returns to settings, so the same settings view can
        // open the next entry.
        home.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(page() instanceof SettingsFragment);
    }

    /** The text of the share chooser the screen opened last. */
    private String shared() {
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returns the text of the intent wrapped in the chooser, after checking that the next
        // start is a chooser.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void settingsPageShowsProfileStoresTogglesAndOpensItsPages() {
        View v = settings("+6500000000");
        UserPreferences pm = new UserPreferences(app);
        assertEquals(pm.getFullName(), ((TextView) v.findViewById(R.id.tvName)).getText().toString());
        v.findViewById(R.id.tvName).performClick();
        assertEquals(ProfileSelfEditActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        v.findViewById(R.id.switch1).performClick();
        // One tap turns push notifications off and shows a toast. Read reports are tapped twice to
        // check that they switch both ways.
        assertFalse(pm.getPushNotification());
        assertEquals("Push notifications disabled.", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.switchReadReport).performClick();
        assertFalse(pm.getReadReports());
        v.findViewById(R.id.switchReadReport).performClick();
        assertTrue(pm.getReadReports());

        opens(v, R.id.tvAccount, AccountFragment.class);
        opens(v, R.id.tvRestore, RestoreFragment.class);
        opens(v, R.id.tvAbout, AboutFragment.class);

        View settings = page().getView();
        settings.findViewById(R.id.tvTelAfriend).performClick();
        await("the referral link", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertTrue(shared().contains("http://127.0.0.1:" + backend().port() + "/r/"));

        // With this number, all three gated entries stay hidden.
        for (int gated : new int[]{R.id.tvDeveloperControls, R.id.tvMultiCast, R.id.tvDataPrices}) {
            assertEquals(View.GONE, settings.findViewById(gated).getVisibility());
        }
    }

    @Test
    public void gatedEntriesShowOnlyForTheirNumbers() {
        // This number shows the multicast and data price entries, but not developer controls.
        View v = settings("+15550100003");
        assertEquals(View.GONE, v.findViewById(R.id.tvDeveloperControls).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.tvMultiCast).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.tvDataPrices).getVisibility());
    }

    @Test
    public void developerControlsSaveHostsAndResetTooltips() {
        // This number shows developer controls but not multicast.
        View v = settings("+15550100002");
        assertEquals(View.GONE, v.findViewById(R.id.tvMultiCast).getVisibility());
        v.findViewById(R.id.tvDeveloperControls).performClick();
        await("the developer page", () -> page() instanceof DeveloperControlFragment);
        View dev = page().getView();
        EditText base = dev.findViewById(R.id.etPython);
        // The base url field is filled with the host that is currently configured.
        assertEquals(DeveloperControl.getBaseUrl(app), base.getText().toString());

        UserPreferences pm = new UserPreferences(app);
        PopupPreferences popups = new PopupPreferences(app);
        popups.markOnboardingIntroPopupShown();
        // Tooltip 2 is set false before the reset, and after it only tooltips 1, 3, 4 and 5 read
        // true. The onboarding intro popup's flag is cleared.
        pm.setTooltip2(false);
        dev.findViewById(R.id.btnResetPopups).performClick();
        assertTrue(pm.getTooltip1() && pm.getTooltip3() && pm.getTooltip4() && pm.getTooltip5());
        assertFalse(pm.getTooltip2());
        assertFalse(popups.hasOnboardingIntroPopupShown());

        // the same server under another name: the replies show which name the app used
        String server = "http://localhost:" + backend().port();
        base.setText(server + "/api/");
        ((EditText) dev.findViewById(R.id.etImage)).setText(server + "/media/");
        ((EditText) dev.findViewById(R.id.etEjabberd)).setText("chat.local.example");
        // Saving the hosts returns to the settings page.
        dev.findViewById(R.id.btnSave).performClick();
        await("back to settings", () -> page() instanceof SettingsFragment);
        assertEquals(server + "/api/", DeveloperControl.getBaseUrl(app));
        assertEquals(server + "/media/", DeveloperControl.getImageUrl(app));
        assertEquals("chat.local.example", DeveloperControl.getEjabberdHost(app));

        page().getView().findViewById(R.id.tvTelAfriend).performClick();
        await("the referral link", () -> shadowOf(home).peekNextStartedActivity() != null);
        // The referral link now uses the localhost name, which shows that later requests go
        // through the saved base url.
        assertTrue(shared().contains(server + "/r/"));
    }
}
