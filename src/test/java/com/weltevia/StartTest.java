/*
 * Launches the app through Launcher.launch and checks where it lands: the splash screen with its
 * sign-up and log-in buttons when nothing is stored, HomeActivity once a token is stored, and,
 * from home, that each drawer row puts its own page fragment under the "CURRENT_FRAGMENT" tag.
 */
package com.weltevia;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.SplashActivity;
import com.weltevia.fragments.ChatsFragment;
import com.weltevia.fragments.ContactsFragment;
import com.weltevia.fragments.DataGateFragment;
import com.weltevia.fragments.LandingPageFragment;
import com.weltevia.fragments.QuotesFragment;
import com.weltevia.fragments.SettingsFragment;
import com.weltevia.preferences.UserPreferences;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void newUserSeesSignUpAndLogIn() {
        Activity screen = Launcher.launch();
        assertTrue(screen instanceof SplashActivity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnSignUp).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnLogIn).getVisibility());
    }

    @Test
    public void registeredUserGoesHome() {
        // Only a token is stored locally, with no matching user on the backend; these tests rely
        // on that alone to send the launch past the splash screen to HomeActivity.
        new UserPreferences(app).setToken("a-token");
        assertTrue(Launcher.launch() instanceof HomeActivity);
    }

    @Test
    public void eachDrawerItemOpensItsPage() {
        new UserPreferences(app).setToken("a-token");
        HomeActivity home = (HomeActivity) Launcher.launch();
        ListView drawer = home.findViewById(R.id.list_slidermenu);
        Class<?>[] pages = {LandingPageFragment.class, ChatsFragment.class, ContactsFragment.class,
                QuotesFragment.class, DataGateFragment.class, SettingsFragment.class};
        // Going from the last row to the first means every click changes the page, and row 0 (the
        // landing page home starts on) is opened last, after another page has replaced it.
        for (int i = pages.length - 1; i >= 0; i--) {
            drawer.performItemClick(null, i, i);
            // Lets the page switch run before the tag lookup, as the other helpers do.
            await("page " + i, () -> true);
            Fragment page = home.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
            assertEquals(pages[i], page.getClass());
        }
    }
}
