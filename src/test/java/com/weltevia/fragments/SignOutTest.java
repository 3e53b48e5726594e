/*
 * Drives the account screen's sign-out button through its confirmation dialog in a Robolectric
 * test. Declining must leave the activity running and the token accepted. Confirming must finish
 * the activity, start the splash screen, get the server to reject the old token, clear the saved
 * token and product ordering while keeping the past phone number, and still allow a fresh log-in
 * that lands on the home screen.
 */
package com.weltevia.fragments;

import android.app.Dialog;
import android.content.Intent;

import com.weltevia.Launcher;
import com.weltevia.R;
import com.weltevia.activities.AuthTestCase;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.LoginActivity;
import com.weltevia.activities.SplashActivity;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.preferences.ProductOrderingPreferences;
import com.weltevia.preferences.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Signing out from Settings > Account. */
public class SignOutTest extends AuthTestCase {

    /**
     * Calls the backend's own-profile endpoint with the given token and returns only the HTTP
     * status, which this test expects as 200 while the session is live and 401 once sign-out has
     * revoked it.
     */
    private int status(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend().port() + "/api/v1.1/profiles/me").openConnection();
        c.setRequestProperty("Authorization", "Token " + token);
        return c.getResponseCode();
    }

    @Test
    public void signOutEndsTheSessionAndReturnsToTheStart() throws Exception {
        LoginData account = newUser("Sue Lim");
        String phone = account.getUsername();
        use(account);
        // A non-empty ordering is saved so that the empty list asserted after sign-out shows that
        // sign-out cleared it.
        new ProductOrderingPreferences(app).setProductOrdering(Arrays.asList(3, 2, 1));
        HomeActivity home = (HomeActivity) Launcher.launch();
        openAccount(home);

        // No keeps the user in
        home.findViewById(R.id.tvDeactivate).performClick();
        press(Dialog.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());
        assertEquals(200, status(account.getToken()));

        home.findViewById(R.id.tvDeactivate).performClick();
        press(Dialog.BUTTON_POSITIVE);
        // The confirmed sign-out completes asynchronously, so the checks wait until the activity
        // is finishing.
        await("the sign-out", home::isFinishing);
        Intent start = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(401, status(account.getToken()));
        UserPreferences pm = new UserPreferences(app);
        assertNull(pm.getToken());
        assertEquals(phone, pm.getPastPhoneNumber());
        assertEquals(Arrays.asList(), new ProductOrderingPreferences(app).getProductOrdering());

        // logging in again on this phone goes straight home
        pointAt(app, backend());
        // A fresh LoginActivity is built because the home activity has already finished.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, phone.substring(3), "password");
        await("the log-in", login::isFinishing);
        next(login, HomeActivity.class);
    }
}
