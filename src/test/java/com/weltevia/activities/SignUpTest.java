/*
 * Robolectric tests of three sign-up paths. The first goes through the four pages of
 * SignUpActivity from the splash; the second types a taken number, which reroutes to login. The
 * third starts at Forgot password on an unknown number and goes through RegistrationActivity and
 * VerificationActivity. oldData stores a phone contact beforehand, and assertSignedUp checks that
 * it is gone and that the token, number and id are stored. It also waits for the contact and
 * channel syncs that sign-up starts. pageOne opens sign-up from the splash and submits a name and
 * an email.
 */
package com.weltevia.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.weltevia.Launcher;
import com.weltevia.R;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.PhoneContact;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing up on SignUpActivity's four pages, and through RegistrationActivity and VerificationActivity. */
public class SignUpTest extends AuthTestCase {

    /** Old private data, which signing up clears. */
    private void oldData() {
        PhoneContact old = new PhoneContact();
        // assertSignedUp looks this exact number up and expects nothing, so the two must match.
        old.phoneNumber = "+6512345678";
        DB.addPhoneContact(app, old);
    }

    /** The new user's session, cleared private data and the syncs the sign-up started. */
    private void assertSignedUp(String phone) {
        UserPreferences pm = new UserPreferences(app);
        assertNotNull(pm.getToken());
        assertEquals(phone, pm.getPhoneNumber());
        // The stored id must equal the one the backend holds for this phone.
        assertEquals(backend().userId(phone), pm.getId());
        assertNull(DB.getPhoneContactByPhoneNumber(app, "+6512345678"));
        // The syncs finish asynchronously, so the wait needs both the contact for +6590000000 and
        // the conversation the test looks up with 3 and 112.
        await("the contact and channel syncs", () -> DB.getContactById(app, backend().userId("+6590000000")) != null
                && DB.getConversationByReferenceId(app, 3, 112) != null);
    }

    private SignUpActivity pageOne(String name) {
        // Launcher.launch returns the first activity; without a session it is the splash, which
        // has the sign-up button.
        Activity splash = Launcher.launch();
        splash.findViewById(R.id.btnSignUp).performClick();
        SignUpActivity signUp = next(splash, SignUpActivity.class);
        type(signUp, R.id.etName, name);
        type(signUp, R.id.etCompanyEmail, "ann@lee.example");
        signUp.findViewById(R.id.btnNext).performClick();
        // This wait's condition is already true; it sits between submitting page one and reading
        // whatever page follows.
        await("the next page", () -> true);
        return signUp;
    }

    @Test
    public void fourPagesSignUpAndOpenProfileSetup() {
        oldData();
        // newNumber gives the local part, and phone adds +65, which matches the default country
        // page 2 shows.
        String number = newNumber(), phone = "+65" + number;
        SignUpActivity signUp = pageOne("Ann Lee");
        assertEquals("+65 - Singapore", ((Spinner) signUp.findViewById(R.id.spCountries)).getSelectedItem());
        type(signUp, R.id.etPhoneNumber, number);
        signUp.findViewById(R.id.btnNext).performClick();
        await("page 3", () -> signUp.findViewById(R.id.etPassword) != null);
        // The input type is read before the toggle, and the toggle must change it, whichever way
        // it goes.
        int shown = ((EditText) signUp.findViewById(R.id.etPassword)).getInputType();
        signUp.findViewById(R.id.tvTogglePasswordVisibilty).performClick();
        assertNotEquals(shown, ((EditText) signUp.findViewById(R.id.etPassword)).getInputType());
        type(signUp, R.id.etPassword, "secret1");
        signUp.findViewById(R.id.btnNext).performClick();
        await("page 4", () -> signUp.findViewById(R.id.etVerificationCode1) != null);
        typeCode(signUp, phone, 0);
        signUp.findViewById(R.id.btnNext).performClick();
        // The page finishing marks the hand-off; the intent it started is then inspected.
        await("the next screen", signUp::isFinishing);
        Intent setup = shadowOf(signUp).getNextStartedActivity();
        assertEquals(ProfileSetup.class.getName(), setup.getComponent().getClassName());
        // new_user is the extra ProfileSetup is opened with after sign-up.
        assertTrue(setup.getBooleanExtra("new_user", false));
        assertSignedUp(phone);
        assertEquals("Ann Lee", new UserPreferences(app).getFullName());
    }

    @Test
    public void takenNumberLeadsToLogIn() {
        SignUpActivity signUp = pageOne("Al");
        // a name of two letters is refused
        assertNotNull(error(signUp, R.id.etName));
        // Page 2's country spinner is still absent, which proves the refused name kept page one in
        // place.
        assertNull(signUp.findViewById(R.id.spCountries));
        type(signUp, R.id.etName, "Ali Tan");
        signUp.findViewById(R.id.btnNext).performClick();
        await("page 2", () -> signUp.findViewById(R.id.spCountries) != null);
        // This number already has an account, so the next press shows a dialog offering login
        // instead of page 3.
        type(signUp, R.id.etPhoneNumber, "00000000");
        signUp.findViewById(R.id.btnNext).performClick();
        await("the reroute dialog", AuthTestCase::dialogShown);
        assertNull(signUp.findViewById(R.id.etPassword));
        press(Dialog.BUTTON_POSITIVE);
        // The positive button opens LoginActivity with the local number as typed, without +65.
        Intent login = shadowOf(signUp).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("00000000", login.getStringExtra("phone_number"));
    }

    /**
     * A number without account, on Forgot password, offers sign-up: RegistrationActivity, then
     * VerificationActivity, whose code is resent once its timer ends.
     */
    @Test
    public void registrationVerifiesTheResentCode() {
        oldData();
        String number = newNumber(), phone = "+65" + number;
        LoginActivity login = loginScreen();
        type(login, R.id.etPhNumber, number);
        // Forgot password asks for confirmation first; the positive press starts
        // ForgotPasswordActivity for a result.
        login.findViewById(R.id.btnForgot).performClick();
        press(Dialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult reset = shadowOf(login).getNextStartedActivityForResult();
        // Robolectric only records the started intent, so the activity is built from it here.
        Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, reset.intent).setup().get();
        await("the sign-up offer", AuthTestCase::dialogShown);
        press(Dialog.BUTTON_POSITIVE);
        // ForgotPasswordActivity's result code and data go back to login, which then starts
        // registration.
        shadowOf(login).receiveResult(reset.intent, shadowOf(forgot).getResultCode(), shadowOf(forgot).getResultIntent());

        RegistrationActivity registration = next(login, RegistrationActivity.class);
        type(registration, R.id.etEmail, "bo@tan.example");
        type(registration, R.id.etPassword, "secret1");
        registration.findViewById(R.id.btnNext).performClick();
        VerificationActivity verification = next(registration, VerificationActivity.class);
        // One SMS must be counted for the number and requestsDone must report true before the
        // timer is tested.
        await("the first SMS", () -> backend().smsCount(phone) == 1 && requestsDone());
        View resend = verification.findViewById(R.id.btnResend);
        assertEquals(View.GONE, resend.getVisibility());
        // Advancing the main looper's clock by 60 seconds ends the resend timer, so the button
        // turns from GONE to VISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.VISIBLE, resend.getVisibility());
        String first = backend().lastSmsCode(phone);
        resend.performClick();
        await("the second SMS", () -> backend().smsCount(phone) == 2 && requestsDone());

        // A resend may carry the same code; only when it differs is the first code tried and
        // refused.
        if (!first.equals(backend().lastSmsCode(phone))) {
            // the first code no longer counts
            typeCode(verification, first);
            verification.findViewById(R.id.btnNext).performClick();
            await("the refusal", () -> "Verification failed".equals(ShadowToast.getTextOfLatestToast()));
        }
        // The latest code is accepted and leads to ProfileSetup.
        typeCode(verification, backend().lastSmsCode(phone));
        verification.findViewById(R.id.btnNext).performClick();
        await("profile setup", verification::isFinishing);
        assertEquals(ProfileSetup.class.getName(), shadowOf(verification).getNextStartedActivity().getComponent().getClassName());
        assertSignedUp(phone);
    }
}
