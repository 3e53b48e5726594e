package com.weltevia.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.weltevia.AppTestCase;
import com.weltevia.Launcher;
import com.weltevia.R;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.AccessApi;
import com.weltevia.network.request.RegisterRequest;
import com.weltevia.network.request.VerifyRequest;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.preferences.UserPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import rx.plugins.RxJavaHooks;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the start, sign-up, log-in, password and sign-out tests: a device with a Singapore SIM,
 * and spinners that report a selection only when it changes, as on a device (Robolectric's own
 * report every setSelection at once, so LoginActivity's country picker and area-code field would
 * set each other forever). Work on Rx's background threads is counted, so a test can wait for the
 * app's request to end (the screens show no sign of it).
 */
public abstract class AuthTestCase extends AppTestCase {
    private static int next = (int) (System.nanoTime() % 10000000);
    /** Requests and other work running on Rx's background threads. */
    private static final AtomicInteger running = new AtomicInteger();

    @Before
    public void singaporeDevice() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        RxJavaHooks.setOnScheduleAction(action -> () -> {
            running.incrementAndGet();
            try {
                action.call();
            } finally {
                running.decrementAndGet();
            }
        });
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("sg");
    }

    @After
    public void robolectricSpinnersAndRx() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        RxJavaHooks.reset();
    }

    /** A Singapore number no one has, without its calling code. */
    public static String newNumber() {
        return String.format("9%07d", next++ % 10000000);
    }

    /** A new user (password "password") made through the app's API; returns the session. */
    public static LoginData newUser(String name) {
        String phone = "+65" + newNumber();
        AccessApi api = new RequestHelper(RuntimeEnvironment.getApplication()).getBuilder().create(AccessApi.class);
        VerifyRequest verify = new VerifyRequest();
        verify.setId(api.register(new RegisterRequest(phone, "password", null, name)).toBlocking().first().getRegisterData().getId());
        verify.setVerificationCode(backend().lastSmsCode(phone));
        return api.verify(verify).toBlocking().first().getData();
    }

    /** Stores the session as the log-in does, so the app starts at HomeActivity. */
    public void use(LoginData session) {
        UserPreferences pm = new UserPreferences(app);
        pm.setToken(session.getToken());
        pm.setPhoneNumber(session.getUser().PhoneNumber);
        pm.setPassword(session.getPassword());
        pm.setId(session.getUser().Id);
    }

    /** True when no Rx background work (such as a request) is running. */
    public static boolean requestsDone() {
        return running.get() == 0;
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static CharSequence error(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getError();
    }

    public static boolean dialogShown() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the dialog shown last. */
    public static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        await("the dialog's action", () -> true);
    }

    /** Waits for the SMS after the given number of earlier ones, and the app's request, then types the code. */
    public static void typeCode(Activity screen, String phone, int earlier) {
        await("an SMS to " + phone, () -> backend().smsCount(phone) > earlier && requestsDone());
        typeCode(screen, backend().lastSmsCode(phone));
    }

    public static void typeCode(Activity screen, String code) {
        int[] fields = {R.id.etVerificationCode1, R.id.etVerificationCode2, R.id.etVerificationCode3, R.id.etVerificationCode4};
        for (int i = 0; i < 4; i++) {
            type(screen, fields[i], code.substring(i, i + 1));
        }
    }

    /** Opens LoginActivity from the splash screen. */
    public static LoginActivity loginScreen() {
        Activity splash = Launcher.launch();
        splash.findViewById(R.id.btnLogIn).performClick();
        return next(splash, LoginActivity.class);
    }

    /** Types the number (the calling code comes from the SIM) and password, and confirms. */
    public static void logIn(LoginActivity login, String number, String password) {
        type(login, R.id.etPhNumber, number);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnNext).performClick();
        press(Dialog.BUTTON_POSITIVE);
    }

    /** Opens Settings from the drawer, then its Account page. */
    public static void openAccount(HomeActivity home) {
        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 5, 5);
        await("settings", () -> home.findViewById(R.id.tvAccount) != null);
        home.findViewById(R.id.tvAccount).performClick();
        await("the account page", () -> home.findViewById(R.id.tvDeactivate) != null);
    }
}
