package com.weltevia;

import android.content.DialogInterface;
import android.widget.EditText;

import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.LoginActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.AccessApi;
import com.weltevia.network.request.RegisterRequest;
import com.weltevia.network.request.VerifyRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.weltevia.AppTestCase.await;
import static com.weltevia.AppTestCase.backend;
import static com.weltevia.AppTestCase.runStartedServices;
import static org.robolectric.Shadows.shadowOf;

/** Users for the price and quote tests: signed up over the API, logged in through the screen. */
public final class PriceSession {
    private static int next = (int) (System.nanoTime() % 900000);

    /** Signs a new user (+6582......) up, paid for price data or not; returns the phone. */
    public static String signUp(boolean paid) {
        return signUp("+6582" + String.format("%06d", next++ % 1000000), paid);
    }

    /** Signs the user with this phone up unless the backend has it; returns the phone. */
    public static String signUp(String phone, boolean paid) {
        if (backend().userId(phone) != -1) {
            backend().setPaid(phone, paid);
            return phone;
        }
        AccessApi api = new RequestHelper(RuntimeEnvironment.getApplication()).getBuilder().create(AccessApi.class);
        VerifyRequest verify = new VerifyRequest();
        verify.setId(api.register(new RegisterRequest(phone, "password", null, "Price Watcher"))
                .toBlocking().first().getRegisterData().getId());
        verify.setVerificationCode(backend().lastSmsCode(phone));
        api.verify(verify).toBlocking().first();
        backend().setPaid(phone, paid);
        return phone;
    }

    /**
     * Logs in through LoginActivity (a +65 phone, password "password"), runs what the log-in
     * starts, and returns HomeActivity.
     */
    public static HomeActivity logIn(String phone) {
        return logIn(phone, "65");
    }

    /** As above, for a phone that starts with + and this calling code. */
    public static HomeActivity logIn(String phone, String callingCode) {
        // Robolectric's Spinner otherwise calls its listener on every setSelection, even to the
        // same item, which loops with the area-code watcher
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await("the country list", () -> true);
        ((EditText) login.findViewById(R.id.etAreaCode)).setText(callingCode);
        ((EditText) login.findViewById(R.id.etPhNumber)).setText(phone.substring(1 + callingCode.length()));
        ((EditText) login.findViewById(R.id.etPassword)).setText("password");
        login.findViewById(R.id.btnNext).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("log-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        runStartedServices();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }
}
