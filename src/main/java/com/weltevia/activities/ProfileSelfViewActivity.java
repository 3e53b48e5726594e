/*
 * Shows the signed-in user's own profile, read from UserPreferences and the local contacts count,
 * and lets the user edit it, see a premium-profile prompt, or share an image of a name card. Each
 * time the activity resumes, displayUserDetails fills the header fields, loads avatar and cover
 * images through Picasso, and rebuilds the trade-products list through setUpProductsView. While
 * resumed, a local broadcast receiver re-runs the same refresh when a profile-synced action
 * arrives; it is registered in onResume and removed in onPause. The share flow builds the
 * name-card dialog once, which also stores the businessCard view, then renders that view to a
 * bitmap on a worker thread and hands it to a share chooser.
 */
package com.weltevia.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.holders.Role;
import com.weltevia.network.response_models.TradeProductResponse;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.SelfProfileSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DateUtils;
import com.weltevia.utilities.DeveloperControl;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProfileSelfViewActivity extends BaseActivity {
    private LayoutInflater inflater;
    /**
     * wrapperProducts holds the inflated product rows; wrapperEmpty is the placeholder shown
     * instead when there are no products, and exactly one of the two is visible after each
     * rebuild.
     */
    private LinearLayout wrapperProducts, wrapperEmpty;
    /**
     * Set by setUpNameCard to the card root inside the name-card dialog; shareBusinessCard renders
     * it, so the dialog must have been built before a share starts.
     */
    private View businessCard;

    private ActionBar actBar;
    private UserPreferences pm;
    private TextView tvFullName, tvCompany, tvDesignation, tvConnections,
            tvPhoneNumber, tvEmail, tvProfileViews;
    private ImageView ivThumbnail, ivCoverImage, ivTrustedTrader;
    private Button btnView;
    private ProgressDialog pd;

    /**
     * Result codes passed to setResult so the calling activity can tell why this screen closed.
     */
    public interface RESULTS {
        int PREMIUM_PROFILE = 876;
        int BROKERAGE_REQUEST = 877;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged once per creation, not on each resume.
        AnalyticsUtil.logPageOpened("Profile_View_Page");

        pd = new ProgressDialog(this);

        actBar = getSupportActionBar();
        if (actBar != null) {
            actBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_profile_self_view);

        tvFullName = (TextView) findViewById(R.id.tvFullName);
        tvCompany = (TextView) findViewById(R.id.tvCompany);
        tvDesignation = (TextView) findViewById(R.id.tvDesignation);
        tvConnections = (TextView) findViewById(R.id.tvConnections);
        tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
        tvProfileViews = (TextView) findViewById(R.id.tvProfileViews);
        tvEmail = (TextView) findViewById(R.id.tvEmail);
        ivThumbnail = (ImageView) findViewById(R.id.ivThumbnail);
        ivCoverImage = (ImageView) findViewById(R.id.ivCoverImage);
        ivTrustedTrader = (ImageView) findViewById(R.id.ivTrustedTrader);
        wrapperProducts = (LinearLayout) findViewById(R.id.wrapperProducts);
        wrapperEmpty = (LinearLayout) findViewById(R.id.wrapperEmpty);

        // All profile values shown here come from this preferences object, so the screen reflects
        // whatever was last stored locally.
        pm = new UserPreferences(ProfileSelfViewActivity.this);

        // Set Listeners
        findViewById(R.id.tvEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editProfile();
            }
        });

        // Tapping the email row opens the same editor as the Edit label.
        findViewById(R.id.wrapperEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editProfile();
            }
        });

        findViewById(R.id.btnView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPremiumProfile();
            }
        });

        // Both the products header and the empty placeholder lead to the product editor, so an
        // empty list still gives the user a way to add products.
        findViewById(R.id.wrapperProductsHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editProfileProducts();
            }
        });

        wrapperEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editProfileProducts();
            }
        });

        inflater = getLayoutInflater();

        // Explicit broadcast addressed to SelfProfileSyncStarterReceiver, sent once per creation;
        // unlike the local broadcasts handled below, it goes through the system broadcast
        // mechanism.
        Intent i = new Intent(ProfileSelfViewActivity.this, SelfProfileSyncStarterReceiver.class);
        sendBroadcast(i);
    }

    /**
     * Rebuilt on every showPremiumProfile call; kept as a field so the button listeners can cancel
     * it.
     */
    AlertDialog premiumProfilePopup;

    private void showPremiumProfile() {
        premiumProfilePopup = new AlertDialog.Builder(ProfileSelfViewActivity.this).create();
        premiumProfilePopup.setMessage(getString(R.string.dialog_premium_profile_message));
        premiumProfilePopup.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_premium_profile_button_find_out_more),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        premiumProfilePopup.cancel();
                        // Hands PREMIUM_PROFILE back to the caller and closes this screen, so the
                        // caller decides what "find out more" opens.
                        setResult(RESULTS.PREMIUM_PROFILE);
                        finish();
                    }
                });
        premiumProfilePopup.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        premiumProfilePopup.cancel();
                    }
                });
        premiumProfilePopup.show();

        // AlertDialog only creates its buttons once shown, so the colour is applied after show();
        // the null check covers a missing positive button.
        Button btnInvite = premiumProfilePopup.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btnInvite != null) {
            btnInvite.setTextColor(ContextCompat.getColor(ProfileSelfViewActivity.this, R.color.text_color_purple));
        }
    }

    private void editProfile() {
        Intent i = new Intent(ProfileSelfViewActivity.this, ProfileSelfEditActivity.class);
        startActivity(i);
    }

    /**
     * Called from onResume and from the sync receiver, so it must be safe to run repeatedly; every
     * field is overwritten and the product list is cleared before refilling.
     */
    private void displayUserDetails() {
        tvFullName.setText(pm.getFullName());
        String company = pm.getCompany();
        // The industry is appended in brackets only when present: company "North" with industry
        // "Rice" becomes "North (Rice)", while a null or empty industry leaves "North" unchanged.
        if (pm.getIndustryName() != null && pm.getIndustryName().length() > 0) {
            company += " (" + pm.getIndustryName() + ")";
        }
        // The resource string acts as a template in which every "%" is replaced by the company
        // text.
        company = getString(R.string.utility_wrapper_underline).replace("%", company);
        tvCompany.setText(company);
        tvDesignation.setText(pm.getDesignation());
        tvPhoneNumber.setText(pm.getPhoneNumber());
        tvEmail.setText(pm.getEmailId());

        long count = DB.getContactsCount(ProfileSelfViewActivity.this);
        String htlm = getString(R.string.profile_connections_count).replace("%", String.valueOf(count));
        // The template is rendered as HTML, so markup in the resource string is styled rather than
        // shown literally.
        tvConnections.setText(Html.fromHtml(htlm));
        // Re-set on each refresh; the new listener simply replaces the previous one.
        tvConnections.setOnClickListener(v -> {
            Intent i = new Intent(this, InviteFriendsActivity.class);
            startActivity(i);
        });
        String viewCount = getString(R.string.profile_view_count);
        viewCount = viewCount.replace("%", "" + pm.getProfileViewCount());
        tvProfileViews.setText(viewCount);
        // The trusted-trader badge is hidden with GONE rather than INVISIBLE, so it takes no space
        // when absent.
        if (pm.isTrustedTrader()) {
            ivTrustedTrader.setVisibility(View.VISIBLE);
        } else {
            ivTrustedTrader.setVisibility(View.GONE);
        }

        String imageUrl = pm.getImageUrl();

        // A null, empty or literal "null" value counts as no image, and the bundled empty avatar
        // is loaded instead of a network request.
        if (imageUrl == null || imageUrl.length() == 0 || imageUrl.equals("null")) {
            Picasso.with(ProfileSelfViewActivity.this)
                    .load(R.drawable.avatar_empty)
                    .fit().centerCrop().error(R.drawable.avatar_empty)
                    .placeholder(R.drawable.avatar_empty).into(ivThumbnail);
        } else {
            // The stored avatar value is a path appended to the base image URL from
            // DeveloperControl; any load failure falls back to the empty avatar.
            Picasso.with(ProfileSelfViewActivity.this)
                    .load(DeveloperControl.getImageUrl(ProfileSelfViewActivity.this) + imageUrl)
                    .fit().centerCrop().error(R.drawable.avatar_empty)
                    .placeholder(R.drawable.avatar_empty).error(R.drawable.avatar_empty).into(ivThumbnail);
        }

        String industryImageUrl = pm.getIndustryImage();
        // Same missing-value test as the avatar, but a present cover URL is loaded as given,
        // without the DeveloperControl base.
        if (industryImageUrl == null || industryImageUrl.length() == 0 || industryImageUrl.equals("null")) {
            Picasso.with(ProfileSelfViewActivity.this)
                    .load(R.drawable.profle_cover_image_default)
                    .fit().centerCrop().error(R.drawable.profle_cover_image_default)
                    .placeholder(R.drawable.profle_cover_image_default).into(ivCoverImage);
        } else {
            Picasso.with(ProfileSelfViewActivity.this)
                    .load(industryImageUrl)
                    .fit().centerCrop().error(R.drawable.profle_cover_image_default)
                    .placeholder(R.drawable.profle_cover_image_default)
                    .error(R.drawable.profle_cover_image_default).into(ivCoverImage);
        }
        setUpProductsView();
    }

    private void editProfileProducts() {
        Intent i = new Intent(ProfileSelfViewActivity.this, ProfileProductsEditActivity.class);
        startActivity(i);
    }

    /**
     * Clears and rebuilds the product rows from the stored trade products each time it runs.
     */
    private void setUpProductsView() {
        wrapperProducts.removeAllViews();

        // Role slots in the row layout, filled in order: role one to slot one, role two to slot
        // two, and so on.
        int[] ids = new int[]{
                R.id.tvProductRole1, R.id.tvProductRole2, R.id.tvProductRole3,
                R.id.tvProductRole4, R.id.tvProductRole5, R.id.tvProductRole6
        };

        List<TradeProductResponse> products = pm.getTradeProducts();
        int count = 0;

        // An empty list shows only the placeholder; otherwise only the product rows are shown.
        if (products.size() == 0) {
            wrapperProducts.setVisibility(View.GONE);
            wrapperEmpty.setVisibility(View.VISIBLE);
        } else {
            wrapperEmpty.setVisibility(View.GONE);
            wrapperProducts.setVisibility(View.VISIBLE);
            for (TradeProductResponse productResponse : products) {
                // Inflated with attachToRoot false so the row gets the parent's layout params but
                // is added explicitly below.
                LinearLayout productRow = (LinearLayout) inflater.inflate(R.layout.inflatable_product_list_item, wrapperProducts, false);

                String name = productResponse.getProductName();
                TextView tvProductName = (TextView) productRow.findViewById(R.id.tvProductName);
                tvProductName.setText(name);

                List<Role> roles = productResponse.getTradeRoles();

                int i = 0;
                // Each filled slot is made visible; slots left over keep whatever visibility the
                // layout gives them.
                for (Role role : roles) {
                    String roleName = role.getName();
                    TextView tvRole = (TextView) productRow.findViewById(ids[i]);
                    tvRole.setText(roleName);
                    tvRole.setVisibility(View.VISIBLE);
                    i++;
                }


                // Roles sit two to a table row, so more than two roles reveal the second row and
                // more than four the third: five roles fill slots one to five and show both extra
                // rows.
                if (roles.size() > 2) {
                    productRow.findViewById(R.id.tr2).setVisibility(View.VISIBLE);
                }

                if (roles.size() > 4) {
                    productRow.findViewById(R.id.tr3).setVisibility(View.VISIBLE);
                }

                wrapperProducts.addView(productRow);
                count++;

                // Dividers go only between rows: with three products, count reaches 1 and 2 before
                // the last row, giving two dividers and none after the last.
                if (count != products.size()) {
                    // This overload attaches the divider directly to wrapperProducts, so no
                    // addView call is needed.
                    inflater.inflate(R.layout.include_horizontal_divider_light, wrapperProducts);
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause so sync notifications only refresh the screen
        // while it is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(profileUpdatedReceiver,
                new IntentFilter("com.weltevia.broadcast.profile.self.synced"));

        // Refreshing on every resume picks up changes made in the edit screens started from here.
        displayUserDetails();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(profileUpdatedReceiver);
    }

    /**
     * Local broadcasts for the self-profile-synced action trigger the same full refresh as
     * onResume.
     */
    BroadcastReceiver profileUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayUserDetails();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_self_profile_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    AlertDialog namecardPopup;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen instead of navigating to a parent.
            case android.R.id.home:
                finish();
                break;

            case R.id.action_share:
                openShareNameCardPopup();
                break;

            default:

        }

        // Every selection, handled or not, still passes to the base implementation, whose return
        // value is returned.
        return super.onOptionsItemSelected(item);
    }

    private void openShareNameCardPopup() {
        // The dialog, its card contents and listeners are built only on the first open; later
        // opens reuse it, so card fields keep the values they had when it was first built.
        if (namecardPopup == null) {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ProfileSelfViewActivity.this);

            View v = View.inflate(ProfileSelfViewActivity.this, R.layout.dialog_name_card, null);

            TextView tvClose = (TextView) v.findViewById(R.id.tvClose);
            TextView tvShare = (TextView) v.findViewById(R.id.tvShare);
            setUpNameCard(v);
            alertBuilder.setView(v);

            namecardPopup = alertBuilder.create();

            tvShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The progress dialog stays up until the worker thread posts back from
                    // shareBusinessCard's finally block.
                    pd.setTitle("Generating Namecard");
                    pd.setMessage(getString(R.string.dialog_message_please_wait));
                    pd.show();
                    // Rendering, saving the image and starting the chooser run off the main
                    // thread; only the dialog teardown is posted back to it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            shareBusinessCard();
                        }
                    }).start();

                }
            });

            tvClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    namecardPopup.cancel();
                }
            });
        }
        namecardPopup.show();
    }

    /**
     * Fills the name-card layout from preferences using the same image-fallback rules as the main
     * profile header, and records the card root in businessCard for later rendering.
     */
    private void setUpNameCard(View v) {

        TextView tvFullName = (TextView) v.findViewById(R.id.tvFullName);
        TextView tvNameCardShareButton = (TextView) v.findViewById(R.id.tvNameCardMessage);
        TextView tvDesignation = (TextView) v.findViewById(R.id.tvDesignation);
        TextView tvPhoneNumber = (TextView) v.findViewById(R.id.tvPhoneNumber);
        TextView tvConnections = (TextView) v.findViewById(R.id.tvConnections);
        TextView tvEmail = (TextView) v.findViewById(R.id.tvEmail);
        ImageView ivThumbnail = (ImageView) v.findViewById(R.id.ivThumbnail);
        ImageView ivCoverImage = (ImageView) v.findViewById(R.id.ivCoverImage);
        TextView tvCompanyName = (TextView) v.findViewById(R.id.tvCompanyName);
        TextView tvCompanyIndustryType = (TextView) v.findViewById(R.id.tvCompanyIndustryType);
        TextView tvCompanyLocation = (TextView) v.findViewById(R.id.tvCompanyLocation);
        ImageView view = (ImageView) v.findViewById(R.id.ivCompanyImage);
        businessCard = v.findViewById(R.id.businessCard);

        tvFullName.setText(pm.getFullName());
        // Every "%" in the share message template is replaced with the user's full name.
        tvNameCardShareButton.setText(getString(R.string.namecard_share_message).replace("%", pm.getFullName()));
        tvDesignation.setText(pm.getDesignation());
        tvPhoneNumber.setText(pm.getPhoneNumber());
        tvEmail.setText(pm.getEmailId());
        tvCompanyName.setText(pm.getCompany());
        tvCompanyIndustryType.setText(pm.getIndustryName());
        tvCompanyLocation.setText(pm.getLocation());

        long count = DB.getContactsCount(ProfileSelfViewActivity.this);
        // Uses a separate plain-text template from the header, set without HTML rendering.
        tvConnections.setText(getString(R.string.profile_connections_count_view).replace("%", String.valueOf(count)));

        String imageUrl = pm.getImageUrl();

        if (imageUrl == null || imageUrl.length() == 0 || imageUrl.equals("null")) {
            Picasso.with(ProfileSelfViewActivity.this)
                    .load(R.drawable.avatar_empty)
                    .fit().centerCrop().error(R.drawable.avatar_empty)
                    .placeholder(R.drawable.avatar_empty).into(ivThumbnail);
        } else {
            Picasso.with(ProfileSelfViewActivity.this)
                    .load(DeveloperControl.getImageUrl(ProfileSelfViewActivity.this) + imageUrl)
                    .fit().centerCrop().error(R.drawable.avatar_empty)
                    .placeholder(R.drawable.avatar_empty).error(R.drawable.avatar_empty).into(ivThumbnail);
        }

        String industryImageUrl = pm.getIndustryImage();
        if (industryImageUrl == null || industryImageUrl.length() == 0 || industryImageUrl.equals("null")) {
            Picasso.with(ProfileSelfViewActivity.this)
                    .load(R.drawable.profle_cover_image_default)
                    .fit().centerCrop().error(R.drawable.profle_cover_image_default)
                    .placeholder(R.drawable.profle_cover_image_default).into(ivCoverImage);
        } else {
            Picasso.with(ProfileSelfViewActivity.this)
                    .load(industryImageUrl)
                    .fit().centerCrop().error(R.drawable.profle_cover_image_default)
                    .placeholder(R.drawable.profle_cover_image_default)
                    .error(R.drawable.profle_cover_image_default).into(ivCoverImage);
        }

    }

    /**
     * Renders the card, stores it in the device media store, and opens a chooser for an image/png
     * send intent with subject, text and the image stream. Any exception during these steps sets
     * the error flag instead of propagating, and the finally block always runs on the worker
     * thread.
     */
    private void shareBusinessCard() {
        boolean error = false;
        try {
            Bitmap map = getBitmapFromView(businessCard);

            // The image title comes from DateUtils.getFileNameStamp(); the returned string is the
            // content URI of the stored image, which is parsed and attached as EXTRA_STREAM.
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), map, DateUtils.getFileNameStamp(), null);
            Uri screenshotUri = Uri.parse(path);

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:"));

            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Namecard from " + new UserPreferences(getApplicationContext()).getFullName());
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
            emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.social_email));
            // setType is called after setData, so it overrides the mailto data and the intent is
            // matched by MIME type.
            emailIntent.setType("image/png");
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.share_title)));
        } catch (Exception e) {
            error = true;
        } finally {
            // Copied into a final local because the anonymous Runnable can only capture
            // effectively final variables.
            boolean finalError = error;
            // Dialogs and toasts must be touched on the main thread, so the cleanup is posted
            // there; both dialogs are dismissed whether or not the share succeeded.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (finalError) {
                        Toast.makeText(ProfileSelfViewActivity.this, "Failed", Toast.LENGTH_SHORT).show();
                    }
                    pd.dismiss();
                    namecardPopup.dismiss();
                }
            });
        }
    }

    /**
     * Draws the view at its current laid-out size into a new ARGB_8888 bitmap, background first
     * and then the view itself. A view that has not been laid out has zero width or height, which
     * makes createBitmap throw; the caller catches that and shows the failure toast.
     */
    public Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }


}
