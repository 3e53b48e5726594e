/*
 * Robolectric tests of the splash screen's version check and start-up syncs. After each test the
 * backend's latest version goes back to 47; raising it to 48 makes the check find a newer version,
 * show a prompt and hide the sign-up buttons. splashWithUpdatePrompt builds a SplashActivity and
 * waits for that prompt. The other tests check a registered user's syncs, and that a server that
 * cannot be reached still leaves the splash usable.
 */
package com.weltevia.activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.weltevia.Launcher;
import com.weltevia.R;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start's version check and, for a registered user, the syncs it sends (StartTest has the routes). */
public class SplashTest extends AuthTestCase {

    /**
     * Reset after every test, so a version raised in one test cannot reach the next.
     */
    @After
    public void currentVersion() {
        backend().setLatestVersion(47);
    }

    private SplashActivity splashWithUpdatePrompt() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await("the update prompt", AuthTestCase::dialogShown);
        return splash;
    }

    @Test
    public void newerVersionOffersOnlyUpgradeOrExit() {
        backend().setLatestVersion(48);
        SplashActivity splash = splashWithUpdatePrompt();
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.wrapperButtons).getVisibility());
        // Upgrade starts ACTION_VIEW on the download page URL from resources.
        press(Dialog.BUTTON_POSITIVE);
        Intent download = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(splash.getString(R.string.url_app_download_page), download.getDataString());

        // Exit asks first; No brings the prompt back, Yes closes the app
        splash = splashWithUpdatePrompt();
        // Exit, the negative button, opens a confirmation; its own negative, No, must bring a new
        // prompt back without finishing.
        press(Dialog.BUTTON_NEGATIVE);
        Dialog confirm = ShadowDialog.getLatestDialog();
        press(Dialog.BUTTON_NEGATIVE);
        assertFalse(splash.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() != confirm && dialogShown());
        // Exit again, then Yes, finishes the splash with the buttons still hidden.
        press(Dialog.BUTTON_NEGATIVE);
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.wrapperButtons).getVisibility());
    }

    @Test
    public void registeredUserGetsChannelsAndContactProfiles() {
        use(newUser("Start Syncs"));
        // With a stored session, Launcher.launch opens HomeActivity instead of the splash.
        assertTrue(Launcher.launch() instanceof HomeActivity);
        await("the followed channel and the contacts", () -> DB.getConversationByReferenceId(app, 3, 112) != null
                && DB.getContactById(app, backend().userId("+6590000000")) != null);
        assertNotNull(DB.getChannelById(app, 112));
    }

    @Test
    public void unreachableVersionCheckStillOpensTheApp() throws Exception {
        int closed;
        // The socket takes a free port and is closed again at once, so nothing listens there when
        // the base URL points at it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        new UserPreferences(app).setBASE_URL("http://127.0.0.1:" + closed + "/api/");
        SplashActivity splash = (SplashActivity) Launcher.launch();
        // The failed check still shows the sign-up button, along with the "Internet Unavailable"
        // toast.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnSignUp).getVisibility());
        assertEquals("Internet Unavailable", ShadowToast.getTextOfLatestToast());
    }
}
