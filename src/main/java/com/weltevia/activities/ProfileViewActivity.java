/*
 * Shows one contact's profile, taken from the intent extra under KEYS.CONTACT, and keeps it
 * current while the screen is visible. onCreate asks ProfileSyncStarterReceiver to sync that
 * contact. It then binds the views, and displayUserDetails fills in text, avatar, cover image and
 * product rows. Between onStart and onStop a receiver listens for the profile-synced broadcast,
 * reloads the contact from DB and redraws everything. The chat link, the product enquiry and the
 * trusted-trader quote button all end by setting RESULTS.CHAT and finishing, so opening the chat
 * is left to the calling activity.
 */
package com.weltevia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.holders.Role;
import com.weltevia.network.response_models.TradeProductResponse;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.ProfileSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DeveloperControl;
import com.weltevia.utilities.LogUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * ProfileViewActivity is an user selects a user and views his details. He also has an option to
 * chat with this contact directly.
 */
public class ProfileViewActivity extends BaseActivity {
    /**
     * Contains the selected contact object. `Passed as extra from the calling activity`
     */
    User selectedContact;
    /**
     * Built the first time the trusted-trader icon is tapped and reused on every later tap, so its
     * listeners are wired only once.
     */
    AlertDialog popupTrustedTrader;
    private ActionBar actBar;
    private LayoutInflater inflater;
    private LinearLayout wrapperProducts;
    private LinearLayout wrapperEmpty;
    private TextView tvFullName;
    private TextView tvCompany;
    private TextView tvDesignation;
    private TextView tvPhoneNumber;
    private TextView tvChat;
    private TextView tvEmail;
    private TextView tvConnections;
    private ImageView ivThumbnail;
    private ImageView ivCoverImage;
    private ImageView ivTrustedTrader;
    /**
     * Matches the broadcast's "user_id" extra against CombinedPhoneNumber, ignoring case, rather
     * than the numeric Id. On a match it reloads the contact by Id and redraws the whole screen.
     */
    private BroadcastReceiver profileUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (selectedContact.CombinedPhoneNumber.equalsIgnoreCase(intent.getStringExtra("user_id"))) {
                // Replacing the field is enough for the click handlers to see fresh data, because
                // each lambda reads selectedContact when it is tapped, not when it was created.
                selectedContact = DB.getContactById(context, selectedContact.Id);
                displayUserDetails();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtil.logPageOpened("Profile_View_Page");
        selectedContact = (User) getIntent().getSerializableExtra(KEYS.CONTACT);
        LogUtil.log("User : " + selectedContact);
        // With no contact extra the activity finishes before any layout is set or views are looked
        // up, so nothing below may run for a null contact.
        if (selectedContact == null) {
            finish();
        } else {
            // The sync request carries the numeric Id as a string under "uid" and sets
            // "track_view". It is sent before the layout is built.
            Intent intent = new Intent(this, ProfileSyncStarterReceiver.class);
            intent.putExtra("uid", String.valueOf(selectedContact.Id));
            intent.putExtra("track_view", true);
            sendBroadcast(intent);

            actBar = getSupportActionBar();
            if (actBar != null) {
                actBar.setDisplayHomeAsUpEnabled(true);
            }
            // setContentView has to come before the findViewById calls; otherwise they would all
            // return null.
            setContentView(R.layout.activity_profile_view);
            tvFullName = findViewById(R.id.tvFullName);
            tvCompany = findViewById(R.id.tvCompany);
            tvDesignation = findViewById(R.id.tvDesignation);
            tvChat = findViewById(R.id.tvChat);
            tvPhoneNumber = findViewById(R.id.tvPhoneNumber);
            tvEmail = findViewById(R.id.tvEmail);
            ivThumbnail = findViewById(R.id.ivThumbnail);
            ivCoverImage = findViewById(R.id.ivCoverImage);
            tvConnections = findViewById(R.id.tvConnections);
            ivTrustedTrader = findViewById(R.id.ivTrustedTrader);
            ivTrustedTrader.setOnClickListener(v -> showTrustedTraderPopup());
            wrapperProducts = findViewById(R.id.wrapperProducts);
            wrapperEmpty = findViewById(R.id.wrapperEmpty);

            // Chat is not opened here. The caller receives RESULTS.CHAT and decides what to do
            // next.
            tvChat.setOnClickListener(v -> {
                setResult(RESULTS.CHAT);
                finish();
            });

            findViewById(R.id.btnEnquireProducts).setOnClickListener(v -> enquireProducts());

            tvPhoneNumber.setOnClickListener(v -> {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // The stored PhoneNumber already starts with "+", so "+6512345678" dials
                // "tel:+6512345678".
                callIntent.setData(Uri.parse("tel:" + selectedContact.PhoneNumber));
                // Adds FLAG_ACTIVITY_NEW_TASK to the dialer intent before it is started.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
            });

            tvEmail.setOnClickListener(v -> {
                // If the stored address is empty, tapping the email does nothing.
                if (selectedContact.EmailId.length() > 0) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setType("message/rfc822");
                    emailIntent.setData(Uri.parse("mailto:" + selectedContact.EmailId));
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.share_title)));
                }
            });
            // The inflater is kept in a field because setUpProductsView uses it on the first
            // render and on every redraw caused by the receiver.
            inflater = getLayoutInflater();
            displayUserDetails();
        }
    }

    /**
     * Sends the user-facing enquiry text to the contact. It then fills the admin template, where
     * "_1_" becomes the sender and "_2_" the target. For example, FirstName "Lee" with PhoneNumber
     * "+651" gives "Lee(+651)". The result is sent as a BROKERAGE_REQUEST.
     */
    private void enquireProducts() {
        app.sendMessage(getString(R.string.fuzzy_match_enquire_prouducts_user), selectedContact.CombinedPhoneNumber, 1);
        UserPreferences pm = new UserPreferences(this);
        String template = getString(R.string.fuzzy_match_enquire_prouducts_admin);
        String target = selectedContact.FirstName + "(" + selectedContact.PhoneNumber + ")";
        String sender = pm.getFullName() + "(" + pm.getPhoneNumber() + ")";
        template = template.replace("_1_", sender).replace("_2_", target);
        // If no stored contact has this number, the admin message is skipped without notice. A
        // failure while sending is printed and swallowed. Either way the activity still returns
        // RESULTS.CHAT and finishes.
        User admin = DB.getContactByPhoneNumber(this, "+6500000000");
        if (admin != null) {
            try {
                app.getXmppService().sendFuzzyMatchMessage(template, admin.CombinedPhoneNumber, 1, "BROKERAGE_REQUEST");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setResult(RESULTS.CHAT);
        finish();
    }

    /**
     * Populates the user details on the view as complying to the selectes contacts details.
     */
    private void displayUserDetails() {
        tvFullName.setText(selectedContact.FirstName);
        String company = selectedContact.Company;
        // A non-empty industry name is added in parentheses, so "Acme" with industry "Steel" shows
        // as "Acme (Steel)".
        if (selectedContact.getIndustryName() != null && selectedContact.getIndustryName().length() > 0) {
            company = company + " (" + selectedContact.getIndustryName() + ")";
        }
        tvCompany.setText(company);
        tvDesignation.setText(selectedContact.Role);
        tvEmail.setText(selectedContact.EmailId);
        tvPhoneNumber.setText(selectedContact.PhoneNumber);
        // Every "%" in the string resource is replaced by the contact's first name. The
        // connections line below does the same with the count.
        String chatText = getString(R.string.profile_chat_with).replace("%", selectedContact.FirstName);
        tvChat.setText(chatText);
        tvConnections.setText(getString(R.string.profile_connections_count_view).replace("%", String.valueOf(selectedContact.getConnections())));

        if (selectedContact.isTrustedTrader()) {
            ivTrustedTrader.setVisibility(View.VISIBLE);
        } else {
            ivTrustedTrader.setVisibility(View.GONE);
        }

        String imageUrl = selectedContact.ImgUrl;
        // An image path counts as missing when it is null, empty or the literal text "null". In
        // that case the placeholder avatar is loaded directly.
        if (imageUrl == null || imageUrl.length() == 0 || imageUrl.equals("null")) {
            Picasso.with(this)
                    .load(R.drawable.avatar_empty)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.avatar_empty)
                    .placeholder(R.drawable.avatar_empty)
                    .into(ivThumbnail);
        } else {
            // The stored value is relative and is appended to the base from
            // DeveloperControl.getImageUrl. The cover image further down is loaded from its URL
            // as-is.
            Picasso.with(this)
                    .load(Uri.parse(DeveloperControl.getImageUrl(this) + imageUrl))
                    .fit()
                    .centerCrop()
                    .error(R.drawable.avatar_empty)
                    .placeholder(R.drawable.avatar_empty)
                    .into(ivThumbnail);
        }

        String industryImageUrl = selectedContact.getIndustryImage();
        if (industryImageUrl == null || industryImageUrl.length() == 0 || industryImageUrl.equals("null")) {
            Picasso.with(this)
                    .load(R.drawable.profle_cover_image_default)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.profle_cover_image_default)
                    .placeholder(R.drawable.profle_cover_image_default)
                    .into(ivCoverImage);
        } else {
            Picasso.with(this)
                    .load(industryImageUrl)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.profle_cover_image_default)
                    .placeholder(R.drawable.profle_cover_image_default)
                    .into(ivCoverImage);
        }
        // Product rows are rebuilt on every call, so a sync broadcast refreshes them as well.
        setUpProductsView();
    }

    /**
     * Displays the selected contact's products and roles.
     */
    private void setUpProductsView() {
        // Clearing first keeps a redraw from stacking a second copy of the rows and dividers.
        wrapperProducts.removeAllViews();

        // The i-th role of a product fills the i-th of these six slots, in list order.
        int[] ids = new int[]{R.id.tvProductRole1, R.id.tvProductRole2, R.id.tvProductRole3, R.id.tvProductRole4, R.id.tvProductRole5, R.id.tvProductRole6};
        List<TradeProductResponse> products = selectedContact.getTradeRoles();
        int count = 0;
        // With no products, only the empty-state wrapper is shown.
        if (products.size() == 0) {
            wrapperProducts.setVisibility(View.GONE);
            wrapperEmpty.setVisibility(View.VISIBLE);
        } else {
            wrapperProducts.setVisibility(View.VISIBLE);
            wrapperEmpty.setVisibility(View.GONE);
            for (TradeProductResponse productResponse : products) {
                LinearLayout productRow = (LinearLayout) inflater.inflate(R.layout.inflatable_product_list_item, wrapperProducts, false);
                String name = productResponse.getProductName();
                TextView tvProductName = productRow.findViewById(R.id.tvProductName);
                tvProductName.setText(name);
                List<Role> roles = productResponse.getTradeRoles();
                int i = 0;
                for (Role role : roles) {
                    String roleName = role.getName();
                    TextView tvRole = productRow.findViewById(ids[i]);
                    tvRole.setText(roleName);
                    tvRole.setVisibility(View.VISIBLE);
                    i++;
                }
                // Three or more roles make tr2 visible, and five or more make tr3 visible as well.
                if (roles.size() > 2) {
                    productRow.findViewById(R.id.tr2).setVisibility(View.VISIBLE);
                }
                if (roles.size() > 4) {
                    productRow.findViewById(R.id.tr3).setVisibility(View.VISIBLE);
                }
                wrapperProducts.addView(productRow);
                count++;
                // Dividers go only between rows. Three products give two dividers.
                if (count != products.size()) {
                    // Passing wrapperProducts as the root attaches the divider directly, unlike
                    // the product row, which is added by hand.
                    inflater.inflate(R.layout.include_horizontal_divider_light, wrapperProducts);
                }
            }
        }
    }

    private void showTrustedTraderPopup() {
        if (popupTrustedTrader == null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            View v = View.inflate(this, R.layout.dialog_truster_trader, null);
            TextView tvQuote = v.findViewById(R.id.tvQuote);
            TextView tvClose = v.findViewById(R.id.tvClose);
            alertBuilder.setView(v);
            popupTrustedTrader = alertBuilder.create();
            // Requesting a quote returns RESULTS.CHAT, finishes the activity and closes the
            // dialog.
            tvQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULTS.CHAT);
                    finish();
                    popupTrustedTrader.dismiss();
                }
            });
            tvClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel hides the dialog but keeps the instance, so the next tap shows the
                    // same one.
                    popupTrustedTrader.cancel();
                }
            });
        }
        popupTrustedTrader.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so redraws only happen while the screen is
        // visible and each register has a matching unregister.
        registerReceiver(profileUpdated, new IntentFilter("com.weltevia.broadcast.profile.synced"));
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(profileUpdated);
    }


    /**
     * A few smaller interfaces inside defines the unified keys, Unified results, etc, for reference and to avoid/control modifications.
     * "Any files accessing the following variables, can use by importing the file alone. Otherwise check how to access (Reference) the inner class"
     */

    public interface KEYS {
        String CONTACT = "CONTACT";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the activity, and the item is still passed on to the base class.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Result codes returned to the caller. Only CHAT is set anywhere in this class.
     */
    public interface RESULTS {
        int CHAT = 988;
        int USER_INFO = 990;
        int BROKERAGE_REQUEST = 989;
    }
}
