/*
 * Shows account settings with two actions: opening a change-password screen, and logging out after
 * a yes/no dialog. Logging out sends the device id to the server's logout endpoint. Whether that
 * call succeeds or fails, it then wipes local user preferences, stored files and notifications and
 * restarts the app at the splash screen. The API client is built once in onCreate and reused by
 * every logout attempt.
 */
package com.weltevia.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.activities.ChangePasswordActivity;
import com.weltevia.activities.SplashActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.AccessApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.request.LogoutRequest;
import com.weltevia.preferences.PinPreferences;
import com.weltevia.preferences.PopupPreferences;
import com.weltevia.preferences.ProductOrderingPreferences;
import com.weltevia.preferences.SubscriptionPreferences;
import com.weltevia.preferences.TooltipPreferences;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DeviceUtils;
import com.weltevia.utilities.FileSystemManager;
import com.weltevia.utilities.NotificationUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AccountFragment extends Fragment {

    TextView tvDeactivate;
    View v = null;
    ActionBar actBar;
    AccessApi accessService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actBar != null)
            actBar.setTitle(R.string.settings_page_item_account);

        // Creating the client here means it exists before any click can start a logout.
        accessService = new RequestHelper(getActivity()).getBuilder().create(AccessApi.class);

        AnalyticsUtil.logPageOpened("Account_Page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.account, container, false);
    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // on click deactivate
        tvDeactivate = (TextView) v.findViewById(R.id.tvDeactivate);
        // This view leads to the logout confirmation dialog.
        tvDeactivate.setOnClickListener((view) -> {
            showLogoutConfirmation();
        });

        v.findViewById(R.id.tvChangePassword).setOnClickListener((view -> {
            changePassword();
        }));
    }

    private void changePassword() {
        Intent i = new Intent(getActivity(), ChangePasswordActivity.class);
        startActivity(i);
    }

    private void showLogoutConfirmation() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(getString(R.string.dialog_confirm_logout));
        alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                (dialog, which) -> {
                    triggerLogout();
                });

        // A null listener makes "No" simply dismiss the dialog.
        alertDialogBuilder.setNegativeButton(getString(R.string.no), null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void triggerLogout() {
        // The server is told which device is logging out through its device id.
        LogoutRequest request = new LogoutRequest(DeviceUtils.getDeviceId(getActivity()));
        accessService
                .logout(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<Void>() {
                    @Override
                    public void onNext(Void response) {
                        logout();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed or offline request still logs the user out locally, the same as
                        // a successful one.
                        logout();
                        e.printStackTrace();
                    }
                });
    }

    private void logout() {
        UserPreferences userPrefs = new UserPreferences(getActivity());

        // The phone number is captured before invalidate() and then saved as the past phone number
        // through a fresh preferences object.
        String phoneNumber = userPrefs.getPhoneNumber();
        userPrefs.invalidate();

        UserPreferences pastPhonePrefs = new UserPreferences(getActivity());
        pastPhonePrefs.setPastPhoneNumber(phoneNumber);

        PopupPreferences popupPreferences = new PopupPreferences(getContext());
        // Popup, tooltip, PIN, product ordering and subscription preferences are each cleared in
        // turn, so none of them carry over to the next user.
        popupPreferences.clearPopupPreferences();

        TooltipPreferences tooltipPreferences = new TooltipPreferences(getContext());
        tooltipPreferences.clear();

        PinPreferences pinPreferences = new PinPreferences(getContext());
        pinPreferences.clear();

        ProductOrderingPreferences productOrderingPreferences = new ProductOrderingPreferences(getContext());
        productOrderingPreferences.clear();

        SubscriptionPreferences subscriptionPreferences = new SubscriptionPreferences(getContext());
        subscriptionPreferences.clear();

        // Stored files and every posted notification are removed as well.
        FileSystemManager.clear(getActivity());
        NotificationUtils.clearAllNotifications(getActivity());

        // Launching the splash screen restarts the app from its entry point. Finishing the
        // activity removes the account screen from the back stack.
        Intent i = new Intent(getActivity(), SplashActivity.class);
        getActivity().startActivity(i);
        getActivity().finish();
    }
}
