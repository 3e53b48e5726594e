/*
 * Runs the settings screen, which shows the user's name, profile thumbnail and cover image from
 * UserPreferences and refreshes them on each resume. Tapping a row either replaces the
 * frame_container content with another fragment on the back stack or starts an activity. Two
 * switches save push-notification and read-report preferences. "Tell a friend" fetches a referral
 * link over the network and opens a share chooser. A result from the profile view activity can
 * send a typed message to an admin contact through the app's XMPP service and then switch the host
 * to a chat page. Some rows appear only for certain stored phone numbers.
 */
package com.weltevia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.activities.ActivityChooseMultiCastTargets;
import com.weltevia.activities.DataPricesActivity;
import com.weltevia.activities.PriceQuoteGeneratorActivity;
import com.weltevia.activities.FeedbackActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.ProfileSelfEditActivity;
import com.weltevia.activities.ProfileSelfViewActivity;
import com.weltevia.blueprints.App;
import com.weltevia.blueprints.BaseFragment;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.DataPageApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.ReferralCode;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DeveloperControl;
import com.squareup.picasso.Picasso;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingsFragment extends BaseFragment {
    /**
     * Cast to HomeActivity, so this fragment requires that host; sendFuzzyMatchMessage calls its
     * changePage.
     */
    private HomeActivity parentActivity = null;
    private ActionBar actBar;
    private UserPreferences pm;
    private ImageView ivThumbnail, ivCoverImage;
    private TextView tvName;
    /**
     * Set when "tell a friend" is tapped and cleared in onNext or onError, so taps made while a
     * referral request is running start no second request.
     */
    private boolean block;
    /**
     * Kept so onDestroy can end a pending referral request.
     */
    private Subscription referralSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtil.logPageOpened("Settings_Page");
        parentActivity = ((HomeActivity) getActivity());
        pm = new UserPreferences(parentActivity);
        actBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actBar != null) {
            actBar.setDisplayShowHomeEnabled(false);
        }

        Bundle args = getArguments();
        // Opens the profile only on first creation, so recreating the fragment with saved state
        // does not launch the activity again.
        if (args != null && savedInstanceState == null) {
            if (args.containsKey("page")) {
                String page = args.getString("page");
                if (page.equalsIgnoreCase("my_profile")) {
                    openProfile();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so changes made in the profile activities appear on return. The
        // views it fills are bound in onViewCreated, which runs earlier.
        displayUserDetails();
        if (actBar != null) {
            actBar.setTitle(R.string.drawer_item_5);
        }

    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops a late response from reaching callbacks that use getActivity() after
        // the fragment is gone.
        if (referralSubscription != null) {
            referralSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void displayUserDetails() {
        String name = pm.getFullName();
        // A missing or empty name shows the create-profile prompt instead.
        if (name == null || name.length() == 0) {
            tvName.setText(R.string.my_account_create_profile);
        } else {
            tvName.setText(name);
        }

        String imageUrl = pm.getImageUrl();
        // The text "null" is treated the same as a missing or empty URL.
        if (imageUrl == null || imageUrl.length() == 0 || imageUrl.equals("null")) {
            Picasso.with(parentActivity).load(R.drawable.placeholder_profile_dp_incomplete).fit().centerCrop().error(R.drawable.placeholder_profile_dp_incomplete).placeholder(R.drawable.placeholder_profile_dp_incomplete).into(ivThumbnail);
        } else {
            // The stored thumbnail path is appended to the base URL from DeveloperControl, while
            // the industry cover URL is loaded as stored.
            Picasso.with(parentActivity).load(DeveloperControl.getImageUrl(parentActivity) + imageUrl).fit().centerCrop().placeholder(R.drawable.avatar_empty).error(R.drawable.avatar_empty).into(ivThumbnail);
        }
        String industryImageUrl = pm.getIndustryImage();
        if (industryImageUrl == null || industryImageUrl.length() == 0 || industryImageUrl.equals("null")) {
            Picasso.with(parentActivity).load(R.drawable.cover_image_empty).fit().centerCrop().error(R.drawable.cover_image_empty).placeholder(R.drawable.cover_image_empty).into(ivCoverImage);
        } else {
            Picasso.with(parentActivity).load(industryImageUrl).fit().centerCrop().placeholder(R.drawable.cover_image_empty).error(R.drawable.cover_image_empty).into(ivCoverImage);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        tvName = (TextView) v.findViewById(R.id.tvName);
        ivThumbnail = (ImageView) v.findViewById(R.id.ivThumbnail);
        ivCoverImage = (ImageView) v.findViewById(R.id.ivCoverImage);

        TextView txtProfile = (TextView) v.findViewById(R.id.tvProfile);
        TextView txtAccount = (TextView) v.findViewById(R.id.tvAccount);
        TextView txtTellAfriend = (TextView) v.findViewById(R.id.tvTelAfriend);
        TextView txtAbout = (TextView) v.findViewById(R.id.tvAbout);
        TextView tvRestore = (TextView) v.findViewById(R.id.tvRestore);
        TextView tvFeedback = (TextView) v.findViewById(R.id.tvFeedback);
        tvName.setOnClickListener(view -> {
            editProfile();
        });
        SwitchCompat pushNotification = (SwitchCompat) v.findViewById(R.id.switch1);
        SwitchCompat readReports = (SwitchCompat) v.findViewById(R.id.switchReadReport);

        // The stored states are applied before the change listeners are attached, so setting them
        // here causes no preference writes and no toasts.
        Boolean pushStatus = (new UserPreferences(getActivity())).getPushNotification();
        Boolean readStatus = (new UserPreferences(getActivity())).getReadReports();
        pushNotification.setSelected(pushStatus);
        pushNotification.setChecked(pushStatus);
        readReports.setSelected(readStatus);
        readReports.setChecked(readStatus);
        txtProfile.setOnClickListener(view -> {
            openProfile();
        });

        txtAccount.setOnClickListener(view -> {
            AccountFragment account = new AccountFragment();
            FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
            // Replaces the current page, and addToBackStack lets Back return to settings.
            fTransaction.replace(R.id.frame_container, account, " ");
            fTransaction.addToBackStack("NavigationDrawer");
            fTransaction.commit();
        });

        tvRestore.setOnClickListener(view -> {
            RestoreFragment account = new RestoreFragment();
            FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
            fTransaction.replace(R.id.frame_container, account, " ");
            // RestoreFragment pops itself when the restore finishes, which brings the user back
            // here.
            fTransaction.addToBackStack("RestoreFragment");
            fTransaction.commit();
        });

        tvFeedback.setOnClickListener(view -> {
            openFeedbackPage();
        });
        txtTellAfriend.setOnClickListener(view -> {
            // Ignores the tap while a previous referral request is still pending.
            if (!block) {
                block = true;
                getReferralCode();
            }
        });

        txtAbout.setOnClickListener(view -> {
            AboutFragment about = new AboutFragment();
            FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
            fTransaction.replace(R.id.frame_container, about, " ");
            fTransaction.addToBackStack("NavigationDrawer");
            fTransaction.commit();
        });

        pushNotification.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UserPreferences pm = new UserPreferences(getActivity());
            pm.setPushNotification(isChecked);
            String message = "Push notifications " + (isChecked ? "enabled." : "disabled.");
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        });

        readReports.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UserPreferences pm = new UserPreferences(getActivity());
            pm.setReadReports(isChecked);
            String message = "Read reports " + (isChecked ? "enabled." : "disabled.");
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        });

        // Extra entries are only shown to specific accounts
        TextView tvDeveloperControls = (TextView) v.findViewById(R.id.tvDeveloperControls);
        String phone = new UserPreferences(getActivity()).getPhoneNumber();
        // The stored number also decides the multicast, data-price and quote-generator rows below,
        // with overlapping sets. When a number does not match, the row keeps the visibility set in
        // the layout and gets no click handler.
        if (phone.equalsIgnoreCase("+15550100001") || phone.equalsIgnoreCase("+15550100002")) {
            tvDeveloperControls.setVisibility(View.VISIBLE);
            tvDeveloperControls.setOnClickListener(view -> {
                DeveloperControlFragment developerControlFragment = new DeveloperControlFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, developerControlFragment, "developerControlFragment")
                        .addToBackStack("developerControlFragment")
                        .commit();
            });
        }

        TextView tvMultiCast = (TextView) v.findViewById(R.id.tvMultiCast);
        if (phone.equalsIgnoreCase("+15550100001") || phone.equalsIgnoreCase("+15550100003")) {
            tvMultiCast.setVisibility(View.VISIBLE);
            tvMultiCast.setOnClickListener(view -> {
                Intent i = new Intent(getActivity(), ActivityChooseMultiCastTargets.class);
                startActivity(i);
            });
        }

        TextView tvDataPrices = (TextView) v.findViewById(R.id.tvDataPrices);
        if (phone.equalsIgnoreCase("+15550100001") || phone.equalsIgnoreCase("+15550100003")) {
            tvDataPrices.setVisibility(View.VISIBLE);
            tvDataPrices.setOnClickListener(view -> {
                Intent i = new Intent(getActivity(), DataPricesActivity.class);
                startActivity(i);
            });
            // The quote-generator row uses the same condition as the data-price row.
            TextView tvPriceQuoteGenerator = (TextView) v.findViewById(R.id.tvPriceQuoteGenerator);
            tvPriceQuoteGenerator.setVisibility(View.VISIBLE);
            tvPriceQuoteGenerator.setOnClickListener(view -> startActivity(new Intent(getActivity(), PriceQuoteGeneratorActivity.class)));
        }
    }

    private void openFeedbackPage() {
        Intent i = new Intent(getActivity(), FeedbackActivity.class);
        startActivity(i);
    }

    private void openProfile() {
        Intent i = new Intent(getActivity(), ProfileSelfViewActivity.class);
        // The result comes back through onActivityResult under PROFILE_SELF.
        startActivityForResult(i, REQUEST_CODES.PROFILE_SELF);
    }

    private void editProfile() {
        Intent i = new Intent(getActivity(), ProfileSelfEditActivity.class);
        // onActivityResult has no branch for this code, so returning from the editor only triggers
        // the onResume refresh.
        startActivityForResult(i, REQUEST_CODES.PROFILE_EDIT);
    }

    private void getReferralCode() {
        DataPageApi api = (new RequestHelper(getActivity())).getBuilder().create(DataPageApi.class);
        // The request runs on a new thread and results arrive on the main thread, so the callbacks
        // can touch views and start activities.
        Observable<ReferralCode> subscriber = api.getReferralCode().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread());
        referralSubscription = subscriber.subscribe(new MObserver<ReferralCode>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                // Cleared before anything else, so another tap can retry whatever onError decides.
                block = false;
                // When the base observer's onError returns false, the invite is still shared, with
                // a fixed fallback link in place of a fetched one.
                if (!super.onError(e, getActivity())) {
                    inviteFriends("https://referral.example?ref=REFERRAL_CODE");
                }

            }

            @Override
            public void onNext(ReferralCode referralCode) {
                block = false;
                inviteFriends(referralCode.getLink());
            }
        });
    }

    private void inviteFriends(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Invitation from " + (new UserPreferences(getActivity())).getFullName());
        // Every "%" in the template becomes the link, and "_1_" becomes the user's full name, or
        // an empty string when no name is stored.
        String text = getString(R.string.referral_invite_message).replace("%", url);
        String fullName = (new UserPreferences(getActivity())).getFullName();
        text = text.replace("_1_", fullName == null ? "" : fullName);

        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getString(R.string.share_title_invite)));
    }

    /**
     * Request codes that tell onActivityResult which started activity is returning.
     */
    interface REQUEST_CODES {
        int PROFILE_SELF = 866;
        int PROFILE_EDIT = 867;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODES.PROFILE_SELF:
                // Result code 876 sends the premium-profile message type and 877 the
                // brokerage-request type; any other result does nothing.
                if (resultCode == 876) {

                    sendFuzzyMatchMessage("PREMIUM_PROFILE", getString(R.string.fuzzy_message_premium_profile));

                } else if (resultCode == 877) {
                    sendFuzzyMatchMessage("BROKERAGE_REQUEST", getString(R.string.fuzzy_match_brokerage_request));
                }
                break;
        }
    }

    private void sendFuzzyMatchMessage(String type, String message) {
        // The admin contact is looked up by a fixed number; the same contact receives the message
        // and opens in the chat page.
        User admin = DB.getContactByPhoneNumber(parentActivity, "+15550100003");
        App app = (App) parentActivity.getApplication();
        // Send failures are caught and printed, so the chat page opens even if sending threw.
        try {
            app.getXmppService().sendFuzzyMatchMessage(message, admin.CombinedPhoneNumber, 1, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ChatsFragment chatFragment = new ChatsFragment(admin);
        parentActivity.changePage(chatFragment, 1);
    }
}
