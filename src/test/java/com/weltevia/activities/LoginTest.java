/*
 * Robolectric tests of LoginActivity: a successful log-in that stores the session, downloads
 * server data and moves on, and refusals of short or wrong passwords. The first test makes an
 * account, uploads a draft with that account's token and then clears the token so the log-in
 * starts signed out. It also checks that the area-code field and the country picker keep each
 * other in step. The second test checks that the password length is validated on the device before
 * any request and that a wrong password is refused by the server.
 */
package com.weltevia.activities;

import android.widget.EditText;
import android.widget.Spinner;

import com.weltevia.R;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.DraftsApi;
import com.weltevia.network.request.DraftRequest;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.preferences.ProductOrderingPreferences;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Logging in on LoginActivity with phone number and password. */
public class LoginTest extends AuthTestCase {

    /**
     * Text of the calling-code field, without the '+' sign.
     */
    private static String areaCode(LoginActivity login) {
        return ((EditText) login.findViewById(R.id.etAreaCode)).getText().toString();
    }

    /**
     * The picker's items are compared against plain country names such as "Singapore".
     */
    private static Object country(LoginActivity login) {
        return ((Spinner) login.findViewById(R.id.spCountryName)).getSelectedItem();
    }

    @Test
    public void logInStoresTheSessionSyncsAndGoesHome() {
        LoginData account = newUser("Lin Tan");
        String phone = account.getUsername();
        // a draft kept on the server, which the log-in downloads
        new UserPreferences(app).setToken(account.getToken());
        // The draft upload needs a signed-in token, so the account's token is set briefly and then
        // cleared below.
        int draft = new RequestHelper(app).getBuilder().create(DraftsApi.class)
                .uploadDraft(new DraftRequest("{}")).toBlocking().first().getDraftId().getId();
        new UserPreferences(app).setToken(null);

        LoginActivity login = loginScreen();
        // the country picker starts at the SIM's country, and follows the typed calling code
        assertEquals("65", areaCode(login));
        type(login, R.id.etAreaCode, "44");
        await("the picker", () -> "United Kingdom".equals(country(login)));
        Spinner picker = login.findViewById(R.id.spCountryName);
        // Picks the row labelled Singapore; the loop does not stop early, so if the label appeared
        // twice the last match would be selected.
        for (int i = 0; i < picker.getCount(); i++) {
            if ("Singapore".equals(picker.getItemAtPosition(i))) {
                picker.setSelection(i);
            }
        }
        await("the calling code", () -> "65".equals(areaCode(login)));

        // Drops the first three characters of the stored number, so the area-code field supplies
        // the prefix that is left out.
        logIn(login, phone.substring(3), "password");
        await("the next screen", login::isFinishing);
        UserPreferences pm = new UserPreferences(app);
        // The log-in issues a new token, so it must differ from the one used for the draft upload.
        assertNotEquals(account.getToken(), pm.getToken());
        assertEquals(phone, pm.getPhoneNumber());
        assertEquals(account.getPassword(), pm.getPassword());
        assertEquals(backend().userId(phone), pm.getId());
        assertEquals("Lin Tan", pm.getFullName());
        // Waits for four downloads together: a known contact, the conversation for channel 112,
        // the draft saved under packet id "draftId" plus its id, and the product ordering 2, 3, 5.
        await("the contact, channel, drafts and ordering downloads",
                () -> DB.getContactById(app, backend().userId("+6590000000")) != null
                        && DB.getConversationByReferenceId(app, 3, 112) != null
                        && DB.getMessageByPacketId(app, "draftId" + draft) != null
                        && new ProductOrderingPreferences(app).getProductOrdering().equals(Arrays.asList(2, 3, 5)));

        // first log-in on this phone: the restore page, then home
        RestoreActivity restore = next(login, RestoreActivity.class);
        restore.onBackPressed();
        // Leaving the restore page with Back still moves on to the home screen.
        next(restore, HomeActivity.class);
    }

    @Test
    public void shortOrWrongPasswordIsRefused() {
        LoginActivity login = loginScreen();
        // "abc" is too short for the device-side check, so no request is made and no dialog is
        // shown.
        type(login, R.id.etPhNumber, "00000000");
        type(login, R.id.etPassword, "abc");
        login.findViewById(R.id.btnNext).performClick();
        assertEquals(login.getString(R.string.form_validation_password_invalid), error(login, R.id.etPassword));
        assertNull(ShadowDialog.getLatestDialog());

        logIn(login, "00000000", "not-the-password");
        // The server's refusal appears as the password field's error; String.valueOf keeps a null
        // error from throwing while await polls.
        await("the refusal", () -> login.getString(R.string.login_invalid_creds).equals(String.valueOf(error(login, R.id.etPassword))));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused log-in stores no token and starts no other screen.
        assertNull(new UserPreferences(app).getToken());
    }
}
