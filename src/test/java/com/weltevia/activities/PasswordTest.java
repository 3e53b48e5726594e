/*
 * Tests of passwords built on AuthTestCase helpers. A forgotten password is reset on
 * ForgotPasswordActivity with the SMS code and a new password. A wrong code leaves the old
 * password working. A password changed through ChangePasswordActivity from Settings is checked on
 * a fresh login screen. onlyNewPasswordLogsIn proves a change by failing with the old password and
 * then succeeding with the new one.
 */
package com.weltevia.activities;

import android.app.Dialog;

import com.weltevia.Launcher;
import com.weltevia.R;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.preferences.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A forgotten password reset from LoginActivity, and the password changed from Settings > Account. */
public class PasswordTest extends AuthTestCase {

    /** Logs in on a new LoginActivity, refused with the old password and let in with the new one. */
    private void onlyNewPasswordLogsIn(LoginActivity login, String phone, String password) {
        // The login field takes the number without its first three characters. "password" is the
        // password the accounts start with.
        logIn(login, phone.substring(3), "password");
        // A refusal shows up as the invalid-credentials string set as the password field's error.
        await("the refusal", () -> login.getString(R.string.login_invalid_creds).equals(String.valueOf(error(login, R.id.etPassword))));
        logIn(login, phone.substring(3), password);
        await("the log-in", login::isFinishing);
    }

    @Test
    public void forgottenPasswordIsResetBySmsCode() {
        String phone = newUser("Mei Ong").getUsername();
        LoginActivity login = loginScreen();
        type(login, R.id.etPhNumber, phone.substring(3));
        login.findViewById(R.id.btnForgot).performClick();
        // Confirming the dialog starts ForgotPasswordActivity for a result, with the full number
        // in the "phoneNumber" extra.
        press(Dialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult reset = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(phone, reset.intent.getStringExtra("phoneNumber"));
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, reset.intent).setup().get();
        typeCode(forgot, phone, 1);
        // seven characters are too few for a new password
        type(forgot, R.id.etPassword, "short12");
        forgot.findViewById(R.id.btnNext).performClick();
        // A seven-character password gets a field error and leaves the activity open.
        assertNotNull(error(forgot, R.id.etPassword));
        assertFalse(forgot.isFinishing());
        type(forgot, R.id.etPassword, "new-secret");
        forgot.findViewById(R.id.btnNext).performClick();
        // The reset finishes the activity, and a toast asks the user to log in again.
        await("the reset", forgot::isFinishing);
        assertEquals("Please log in with your new password", ShadowToast.getTextOfLatestToast());
        onlyNewPasswordLogsIn(login, phone, "new-secret");
    }

    @Test
    public void wrongCodeKeepsThePassword() {
        String phone = newUser("Raj Nair").getUsername();
        LoginActivity login = loginScreen();
        type(login, R.id.etPhNumber, phone.substring(3));
        login.findViewById(R.id.btnForgot).performClick();
        press(Dialog.BUTTON_POSITIVE);
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
        typeCode(forgot, phone, 1);
        String code = backend().lastSmsCode(phone);
        // Builds a code that differs only in its first digit: 9 becomes 1 and any other digit goes
        // up by one, so "4821" becomes "5821". It is typed over the correct code entered just
        // before.
        typeCode(forgot, code.charAt(0) == '9' ? "1" + code.substring(1) : (char) (code.charAt(0) + 1) + code.substring(1));
        type(forgot, R.id.etPassword, "new-secret");
        forgot.findViewById(R.id.btnNext).performClick();
        // The activity closes on failure too, so it is the toast that tells failure apart from
        // success.
        await("the refusal", forgot::isFinishing);
        assertEquals("Failed. Try again.", ShadowToast.getTextOfLatestToast());
        // The original password still logs in after the failed reset.
        logIn(login, phone.substring(3), "password");
        await("the log-in", login::isFinishing);
    }

    @Test
    public void passwordIsChangedFromAccount() {
        LoginData account = newUser("Tom Koh");
        String phone = account.getUsername();
        use(account);
        HomeActivity home = (HomeActivity) Launcher.launch();
        openAccount(home);
        home.findViewById(R.id.tvChangePassword).performClick();
        ChangePasswordActivity change = next(home, ChangePasswordActivity.class);
        typeCode(change, phone, 1);
        type(change, R.id.etPassword, "changed-it");
        change.findViewById(R.id.btnNext).performClick();
        await("the change", change::isFinishing);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());

        // The token from before the change is kept, so that the fresh login can be shown to store
        // a different one.
        String token = new UserPreferences(app).getToken();
        onlyNewPasswordLogsIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, "changed-it");
        assertNotEquals(token, new UserPreferences(app).getToken());
    }
}
