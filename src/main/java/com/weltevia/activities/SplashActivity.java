/*
 * Shows a splash screen with a swipeable intro pager while it asks the server for the latest
 * Android version code. If the server reports a higher code than the installed one, an update
 * dialog and an exit-confirmation dialog alternate until the user upgrades or exits. Otherwise,
 * and also whenever the version request fails, openApp either sends a registered user to the home
 * screen after broadcasting two sync starters or reveals the sign-up and log-in buttons. The typed
 * array of intro images is shared with the pager adapter and stays readable only until onDestroy
 * recycles it.
 */
package com.weltevia.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.weltevia.R;
import com.weltevia.blueprints.BasePublicActivity;
import com.weltevia.fragments.IntroPageFragment;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.VersionApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.VersionResponse;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.ChannelsSyncStarterReceiver;
import com.weltevia.receivers.ContactsProfilesSyncStarterReceiver;
import com.weltevia.utilities.FileSystemManager;
import com.viewpagerindicator.CirclePageIndicator;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SplashActivity extends BasePublicActivity {
    /**
     * Kept INVISIBLE from initUI until openApp finds no registered user, so the sign-up and log-in
     * buttons cannot be tapped while the version check is still running.
     */
    View wrapperButtons;
    private UserPreferences pm;
    VersionApi versionApi;
    private AlertDialog appUpdateAlertDialog;
    private AlertDialog appExitAlertDialog;
    /**
     * Held so onDestroy can unsubscribe, which stops onNext or onError from opening screens or
     * dialogs after the activity is gone.
     */
    private Subscription versionSubscription;

    private Button btnSignUp;
    private Button btnLogIn;
    private ViewPager introPager;
    /**
     * Read by IntroPagerAdapter.getItem and getCount and by the single-image check in initUI, so
     * it must not be used after the recycle call in onDestroy.
     */
    private TypedArray introPagerImages;
    private CirclePageIndicator mIndicator;

    private ShimmerFrameLayout shimmer_view_container;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.splashscreen);

        // Runs before the version check because openApp may make wrapperButtons visible, and that
        // view is looked up here.
        initUI();

        PushManager.startWork(getApplicationContext(),
                0, getString(R.string.baidu_api_key));

        // Must be created before checkForUpdates, which calls getCurrentVersion on this client
        // straight away.
        versionApi = new RequestHelper(getApplicationContext()).getBuilder().create(VersionApi.class);

        checkForUpdates();
    }

    private void initUI() {
        btnSignUp = (Button) findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(view -> {
            final Intent mainIntent = new Intent(SplashActivity.this, SignUpActivity.class);
            SplashActivity.this.startActivity(mainIntent);
        });

        btnLogIn = (Button) findViewById(R.id.btnLogIn);
        btnLogIn.setOnClickListener(view -> {
            final Intent mainIntent = new Intent(SplashActivity.this, LoginActivity.class);
            SplashActivity.this.startActivity(mainIntent);
        });

        shimmer_view_container = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        shimmer_view_container.setAutoStart(true);
        // One shimmer cycle lasts 3000 ms, and the shimmer starts on its own at a base opacity of
        // 0.6.
        shimmer_view_container.setDuration(3000);
        shimmer_view_container.setBaseAlpha(0.6f);

        wrapperButtons = findViewById(R.id.wrapperButtons);
        wrapperButtons.setVisibility(View.INVISIBLE);

        FileSystemManager.setup(getApplicationContext());

        introPagerImages = getResources().obtainTypedArray(R.array.intro_pager_images);

        introPager = (ViewPager) findViewById(R.id.intro_pager);
        introPager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager()));

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(introPager);

        // A single image leaves nothing to swipe, so the page indicator and the shimmer hint are
        // removed from the layout entirely.
        if (introPagerImages.length() == 1) {
            mIndicator.setVisibility(View.GONE);
            shimmer_view_container.setVisibility(View.GONE);
        }

        introPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The shimmer shows only on the first page; INVISIBLE keeps its layout space so
                // the pages do not shift when it is hidden.
                if (position == 0) {
                    shimmer_view_container.setVisibility(View.VISIBLE);
                } else {
                    shimmer_view_container.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unsubscribing before the images are recycled keeps a late response from touching views
        // while the activity is being torn down.
        if (versionSubscription != null) {
            versionSubscription.unsubscribe();
        }
        introPagerImages.recycle();
        super.onDestroy();
    }

    private void checkForUpdates() {
        // The request runs on a new background thread, while results come back on the main thread
        // because both callbacks show dialogs, toasts or views.
        versionSubscription = versionApi.getCurrentVersion()
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<VersionResponse>() {

                    @Override
                    public void onError(Throwable e) {
                        // The app opens whether or not MObserver handles the error itself; the
                        // stack trace and the generic toast appear only when it returns false.
                        if (super.onError(e, getApplicationContext())) {
                            openApp();
                        } else {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
                            openApp();
                        }
                    }

                    @Override
                    public void onNext(VersionResponse versionResponse) {
                        // If the package lookup fails, appVersion stays 0, so any positive latest
                        // version triggers the update popup.
                        int appVersion = 0;
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            appVersion = pInfo.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // For example, a latest code of 42 against an installed code of 40 shows
                        // the update popup, while an installed code of 42 or higher opens the app.
                        if (versionResponse.getAndroidVersion().getLatestVersion() > appVersion) {
                            showAppUpdatePopup();
                        } else {
                            openApp();
                        }
                    }
                });
    }

    private void openApp() {
        // Preferences are read afresh on each call, so a registration finished elsewhere is seen
        // here.
        pm = new UserPreferences(getApplicationContext());

        if (pm.isRegistered()) {

            // trigger the channels and contacts profiles sync
            Intent channelsSyncIntent = new Intent(this, ChannelsSyncStarterReceiver.class);
            sendBroadcast(channelsSyncIntent);
            Intent contactsSyncIntent = new Intent(this, ContactsProfilesSyncStarterReceiver.class);
            sendBroadcast(contactsSyncIntent);

            final Intent mainIntent = new Intent(SplashActivity.this, HomeActivity.class);
            SplashActivity.this.startActivity(mainIntent);
            // Finishing removes the splash from the back stack, so pressing back on the home
            // screen does not return here.
            finish();
        } else {
            wrapperButtons.setVisibility(View.VISIBLE);
        }
    }

    private void showAppUpdatePopup() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setPositiveButton(getString(R.string.dialog_upgrade), (dialog, which) -> downloadLatestVersion());
        // Cancelling the dialog, rather than dismissing it, fires the cancel listener below, so
        // Exit leads to the exit confirmation.
        alertBuilder.setNegativeButton(getString(R.string.dialog_exit), (dialog, which) -> appUpdateAlertDialog.cancel());
        // This listener also runs when the user presses back, which makes back behave the same as
        // the Exit button.
        alertBuilder.setOnCancelListener(dialog -> showConfirmExitPopup());

        alertBuilder.setTitle(getString(R.string.dialog_title_new_version));
        alertBuilder.setMessage(getString(R.string.dialog_message_new_version));

        appUpdateAlertDialog = alertBuilder.create();
        appUpdateAlertDialog.show();
    }

    private void showConfirmExitPopup() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        // Yes cancels the dialog, which fires its cancel listener and finishes the activity.
        alertBuilder.setPositiveButton(R.string.yes, (dialog, which) -> appExitAlertDialog.cancel());
        alertBuilder.setNegativeButton(R.string.no, (dialog, which) -> {
            appExitAlertDialog.dismiss();
            // Dismissing the dialog does not fire its cancel listener, so No returns to the update
            // prompt without exiting; the two dialogs can alternate indefinitely.
            showAppUpdatePopup();
        });

        alertBuilder.setOnCancelListener(dialog -> {
            appExitAlertDialog.dismiss();
            // Pressing back on this dialog counts as confirming the exit.
            finish();
        });

        alertBuilder.setTitle(getString(R.string.dialog_title_exit_app));
        alertBuilder.setMessage(getString(R.string.dialog_message_exit_app));

        appExitAlertDialog = alertBuilder.create();
        appExitAlertDialog.show();
    }

    private void downloadLatestVersion() {
        // Opens the download page from the string resource in whatever app handles ACTION_VIEW for
        // that URI, usually a browser.
        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_app_download_page))));
    }

    /**
     * Creates one IntroPageFragment per entry in introPagerImages, in array order.
     */
    private class IntroPagerAdapter extends FragmentPagerAdapter {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new IntroPageFragment();
            Bundle args = new Bundle();

            // The fragment receives -1 when the array entry at this position is not a resource
            // reference.
            args.putInt("intro_image_id", introPagerImages.getResourceId(position, -1));
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return introPagerImages.length();
        }
    }
}
