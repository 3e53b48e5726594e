/*
 * Runs the home screen, which is a WebView loaded with a home URL carrying the user's token, and a
 * chain of dialogs that collects industry, company, job role, traded product, roles and an
 * optional photo before buy or sell searches can go ahead. onCreate builds the API clients and
 * asks for storage permissions, and once that settles determineOnboardingPopupToShow picks between
 * the tutorial activity and the product-onboarding intro. findBuyers, findSuppliers and
 * findOpportunities open market screens when the user already has stored trade products or broker
 * status, and otherwise start the dialog chain. The chain goes page 1 → 2 → 3 → 4, where each page
 * is built once and cached and cancelling a page steps back one page. The answers sit in shared
 * fields that updateUserDetails sends to the server and then copies into UserPreferences.
 * onActivityResult handles returns from the market screens, the photo picker and the tutorial.
 */
package com.weltevia.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;
import com.weltevia.R;
import com.weltevia.activities.BuyerSpecificationActivity;
import com.weltevia.activities.DataGateActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.MarketBrokerActivity;
import com.weltevia.activities.MarketBuyActivity;
import com.weltevia.activities.MarketSellActivity;
import com.weltevia.activities.OnboardingTutorialActivity;
import com.weltevia.activities.SellerSpecificationActivity;
import com.weltevia.adapters.AutocompleteProductsAdapter;
import com.weltevia.blueprints.App;
import com.weltevia.blueprints.BaseFragment;
import com.weltevia.constants.Urls;
import com.weltevia.controllers.WebViewController;
import com.weltevia.holders.Role;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ImagesApi;
import com.weltevia.network.apis.ProductsApi;
import com.weltevia.network.apis.ProfileApi;
import com.weltevia.network.apis.UsersApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.request.TradeProduct;
import com.weltevia.network.request.TradeProductsWrapper;
import com.weltevia.network.response_models.ImagesResponse;
import com.weltevia.network.response_models.IndustryType;
import com.weltevia.network.response_models.IndustryTypeWrapper;
import com.weltevia.network.response_models.Product;
import com.weltevia.network.response_models.ProductsResponse;
import com.weltevia.network.response_models.ProfileResponse;
import com.weltevia.network.response_models.RolesWrapper;
import com.weltevia.preferences.PopupPreferences;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.utilities.DeveloperControl;
import com.weltevia.utilities.LogUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit.mime.TypedFile;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LandingPageFragment extends BaseFragment {

    /**
     * Request code passed to requestPermissionsSafely and matched in onRequestPermissionsResult.
     * It only has to differ from the activity request codes used in onActivityResult, which are a
     * separate channel.
     */
    private static final int REQUEST_PERMISSION_CODE = 122;

    /**
     * Forwards DownloadManager completion broadcasts to webViewController. It is registered in
     * onResume and unregistered in onPause, so it hears completions only while the fragment is
     * resumed. webViewController is created in onViewCreated, which runs before onResume, so it is
     * already set when a broadcast arrives.
     */
    private BroadcastReceiver downloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            webViewController.downloadCompleted(intent);
        }
    };

    /**
     * SEARCH_KEY is the extra name the market activities read for the search term. The request
     * codes come back in onActivityResult, where any of the three opens the chat channel that the
     * market screen returned.
     */
    public interface KEYS {
        String SEARCH_KEY = "SEARCH_KEY";
        int REQUEST_BUY   = 1001;
        int REQUEST_SELL  = 1002;
        int REQUEST_BROKER = 1003;
    }


    /**
     * Remembers the term the user searched for so the search can be repeated later.
     * checkBrokerStatus uses it again, and so does the completion popup once onboarding finishes.
     */
    public String searchedProduct;
    private View wrapperError;
    private View wrapperLoading;
    /**
     * Source of the token, user id, cached broker flag and stored trade products that decide every
     * routing choice below. The end of onboarding writes back into it.
     */
    private UserPreferences pm;
    private PopupPreferences popupPreferences;
    private WebView webview;
    private SwipeRefreshLayout swipeRefreshView;
    private WebViewController webViewController;
    private ImageView ivLoadingImage;
    private ProgressDialog pDialog;
    /**
     * Cast in onCreate, so the fragment only works inside a HomeActivity; any other host throws
     * ClassCastException there.
     */
    HomeActivity parentActivity;
    /**
     * Set to true by findBuyers and to false by findSuppliers just before onboarding starts. The
     * completion popup reads it to decide which of the two searches to run again.
     */
    private boolean isSell;
    /**
     * Used only in the open-search reload in onActivityResult; the first load in onViewCreated
     * writes release=2 directly.
     */
    private String webViewRelease = "2";
    private String lang;
    /**
     * Request code for the tutorial activity; onActivityResult tells its return apart from the
     * market and photo codes by this value.
     */
    int REQUEST_CODE_ONBOARDING = 9001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // parentActivity has to be set before anything else, because the preferences, all four
        // RequestHelper-built APIs and the progress dialog are constructed from it.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        parentActivity = (HomeActivity) getActivity();

        popupPreferences = new PopupPreferences(parentActivity);
        pm = new UserPreferences(parentActivity);

        userApi = new RequestHelper(parentActivity).getBuilder().create(UsersApi.class);
        profileApi = new RequestHelper(parentActivity).getBuilder().create(ProfileApi.class);
        productsApi = new RequestHelper(parentActivity).getBuilder().create(ProductsApi.class);
        imagesApi = new RequestHelper(parentActivity).getBuilder().create(ImagesApi.class);

        pDialog = new ProgressDialog(parentActivity);
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);

        LogUtil.log("Trade Producst: "+pm.getTradeProducts());
        boolean hasPermision = true;
        // If either storage permission is missing, both are requested and the onboarding choice
        // waits for onRequestPermissionsResult. With both already granted it runs straight away,
        // so onboarding popups never appear before the permission flow has finished.
        if(!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                !hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)){

            hasPermision = false;
        }
        if(!hasPermision){
            requestPermissionsSafely(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_PERMISSION_CODE);
        }else{
            determineOnboardingPopupToShow();
        }

    }

    /**
     * On the very first run this opens the tutorial activity and marks the intro shown at once,
     * without waiting for the activity to return. So backing out of the tutorial does not bring it
     * back on the next launch. On later runs the product intro popup appears only if three things
     * all hold: the legacy flag is unset, no trade products are stored, and the intro has not been
     * shown yet. For example, a returning user with an empty trade list and no flags set gets
     * showOnboardingPopup.
     */
    private void determineOnboardingPopupToShow() {
        if(!popupPreferences.isIntroPopupShown()){
            shownOnboardingTutorial();
            popupPreferences.markIntroPopupShown(true);
        }else{
            if(!popupPreferences.hasLegacyOnboardingIntroPopupShown()){
                if(pm.getTradeProducts().size() == 0){
                    if(!popupPreferences.hasOnboardingIntroPopupShown()){
                        //show popup to onboard
                        showOnboardingPopup();

                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the menu that holds the tutorial item; onPrepareOptionsMenu and
        // onOptionsItemSelected both rely on that item's id.
        inflater.inflate(R.menu.menu_landing_page, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the tutorial item while the navigation drawer is open. Any exception, such as a
        // null item from findItem, is swallowed so preparing the menu cannot fail.
        try {
            menu.findItem(R.id.menu_tutorial).setVisible(!parentActivity.isDrawerOpen());
        } catch (Exception ignored){}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Only the tutorial item is handled here and reports true; every other item goes to the
        // superclass, whose answer is returned.
        switch (item.getItemId()){
            case R.id.menu_tutorial:
                shownOnboardingTutorial();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void shownOnboardingTutorial() {
        // Started for a result so that its choice comes back to the REQUEST_CODE_ONBOARDING branch
        // of onActivityResult.
        Intent i = new Intent(parentActivity, OnboardingTutorialActivity.class);
        startActivityForResult(i,REQUEST_CODE_ONBOARDING);
    }

    @Override
    public void onResume() {
        super.onResume();

        parentActivity.logPage("landing-page");
        // Must stay paired with the unregister in onPause; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        parentActivity.registerReceiver(downloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onPause() {
        super.onPause();

        parentActivity.unregisterReceiver(downloadComplete);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_landing_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pull-to-refresh starts disabled. The listener is wired anyway and passes the layout to
        // the controller's refresh. The lambda reads webViewController when it fires, so assigning
        // that field a few lines later is fine.
        swipeRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshView);
        swipeRefreshView.setEnabled(false);
        swipeRefreshView.setOnRefreshListener(() -> {
            LogUtil.log("On Refresh Called");
            webViewController.refresh(swipeRefreshView);
        });
        wrapperLoading = view.findViewById(R.id.wrapperLoading);
        ivLoadingImage = (ImageView) view.findViewById(R.id.ivLoadingImage);
        wrapperError = view.findViewById(R.id.wrapperError);
        webview = (WebView) view.findViewById(R.id.webView);

        // Plays the animated loading drawable inside the loading overlay image, fitted to its
        // centre.
        Glide.with(this).load(R.drawable.loading_anim).fitCenter().into(ivLoadingImage);


        // The controller receives the WebView and both overlay views, and every later load,
        // refresh, download and file-link call goes through it.
        webViewController = new WebViewController(parentActivity, webview, wrapperLoading, wrapperError);


        // lang is the default locale's language code in lower case, for example "en". It is kept
        // in a field so the open-search reload in onActivityResult can reuse it.
        Locale locale = Locale.getDefault();
        lang = locale.getLanguage().toLowerCase();

        // Builds the site URL, then /home, then the token, lang and release query values. With
        // token "abc" and an English locale the tail becomes /home?token=abc&lang=en&release=2.
        webViewController.initWithUrl(Urls.getSiteURL() + "/home?token=" + pm.getToken() + "&lang=" + lang + "&release=2");
    }

    public void findBuyers(String product) {
        this.searchedProduct = product;
        // A non-empty stored trade list means onboarding is done, so the market flow opens. The
        // flavour switch picks the screen: the three listed DeveloperControl.product values open
        // the buyer specification screen with the "SEARCHED_KEY" extra under REQUEST_BUY. Every
        // other value opens MarketSellActivity with SEARCH_KEY under REQUEST_SELL.
        if(pm.getTradeProducts().size() > 0){

            switch (DeveloperControl.product){
                case "infinity":
                case "aarti":
                case "kenko":
                    Intent intent = new Intent(parentActivity, BuyerSpecificationActivity.class);
                    intent.putExtra("SEARCHED_KEY",searchedProduct);
                    startActivityForResult(intent,KEYS.REQUEST_BUY);
                    break;
                default:
                    Intent i = new Intent(parentActivity, MarketSellActivity.class);
                    i.putExtra(KEYS.SEARCH_KEY,searchedProduct);
                    startActivityForResult(i,KEYS.REQUEST_SELL);

            }



        }else{
            // Without trade products the user is sent into onboarding. The intro popup comes only
            // if it has never been shown; otherwise page 1 opens directly. isSell makes sure this
            // search is repeated as a sell search afterwards.
            isSell = true;
            if(!popupPreferences.hasOnboardingIntroPopupShown()){
                showOnboardingPopup();
            }else{
                showOnboardingProductsPage1();
            }
        }


    }

    public void findSuppliers(String product) {
        this.searchedProduct = product;
        // Same gate as findBuyers. The listed flavours open the seller specification screen with
        // the fixed TO_COMPANY extra and a price-request TRADE_TERM taken from the string
        // resources. Other flavours open MarketBuyActivity. Both paths use REQUEST_BUY.
        if(pm.getTradeProducts().size() > 0){

            switch (DeveloperControl.product){
                case "infinity":
                case "aarti":
                case "kenko":
                    Intent intent = new Intent(parentActivity, SellerSpecificationActivity.class);
                    intent.putExtra("SEARCHED_KEY",searchedProduct);
                    intent.putExtra("TO_COMPANY", "weltevia");
                    intent.putExtra("TRADE_TERM", getString(R.string.market_buy_list_request_price));
                    startActivityForResult(intent,KEYS.REQUEST_BUY);
                    break;
                    default:
                        Intent i = new Intent(parentActivity, MarketBuyActivity.class);
                        i.putExtra(KEYS.SEARCH_KEY,searchedProduct);
                        startActivityForResult(i,KEYS.REQUEST_BUY);

            }



        }else{
            // isSell = false makes the completion popup call findSuppliers again once onboarding
            // ends.
            isSell = false;
            if(!popupPreferences.hasOnboardingIntroPopupShown()){
                showOnboardingPopup();
            }else{
                showOnboardingProductsPage1();
            }
        }
    }

    public void findOpportunities(String product) {
        this.searchedProduct = product;
        // The broker flag cached in preferences goes straight to the broker market screen.
        // Otherwise the server profile is checked, and if it confirms broker status the flag is
        // saved and this method runs again. That second run takes the first branch, so the
        // recursion stops after one extra call.
        if(pm.isBroker()){
            Intent i = new Intent(parentActivity, MarketBrokerActivity.class);
            i.putExtra(KEYS.SEARCH_KEY,searchedProduct);
            startActivityForResult(i,KEYS.REQUEST_BROKER);
        }else{
            checkBrokerStatus();
        }
    }

    private void checkBrokerStatus() {
        // The profile request runs on a new thread and its callbacks come back on the main thread,
        // so onNext can open activities and dialogs directly.
        userApi.getUserProfile(pm.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<ProfileResponse>() {
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ProfileResponse profileResponse) {
                        if(profileResponse.getUser().isBroker()){
                            pm.setIsBroker(true);
                            findOpportunities(searchedProduct);
                        }else{
                            showBrokerRegistrationPopup();
                        }
                    }
                });
    }
    /**
     * Built on the first call to showBrokerRegistrationPopup and reused after that, so both button
     * listeners are attached only once.
     */
    AlertDialog brokerRegistrationAlert = null;

    private void showBrokerRegistrationPopup() {
        // The toast appears on every call, even when the cached dialog is only being shown again.
        Toast.makeText(parentActivity,"Register for broker",Toast.LENGTH_LONG).show();
        if(brokerRegistrationAlert == null){
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setPositiveButton(R.string.dialog_positive_broker_registration, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Accepting sends a brokerage request as a chat message and switches to that
                    // chat; see sendFuzzyMatchMessage.
                    sendFuzzyMatchMessage("BROKERAGE_REQUEST", getString(R.string.fuzzy_match_brokerage_request));
                }
            });
            alertBuilder.setNegativeButton(R.string.dialog_negative_broker_registration, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    brokerRegistrationAlert.dismiss();
                }
            });
            alertBuilder.setMessage(R.string.dialog_message_broker_registration);
            brokerRegistrationAlert = alertBuilder.create();
        }
        brokerRegistrationAlert.show();
    }

    private void showOnboardingPopup() {

        // Unlike the cached pages, this intro dialog is built fresh on every call.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        View v = View.inflate(getActivity(),R.layout.dialog_onboard_products_intro,null);
        ImageView ivClose = (ImageView) v.findViewById(R.id.ivClose);
        Button btnNext = (Button) v.findViewById(R.id.btnNext);
        TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);

        // String.replace swaps every "%" in the title resource for the user's full name, so the
        // resource must use a plain "%" as its placeholder rather than a format specifier.
        tvTitle.setText(getString(R.string.onboarding_page_intro_title).replace("%",pm.getFullName()));
        alertBuilder.setView(v);
        final AlertDialog alertDialog = alertBuilder.create();


        parentActivity.logPage("product-onboarding-popup-intro");

        alertDialog.show();
        // Makes the dialog's own window background transparent so only the inflated layout's shape
        // is visible; the cached pages do the same.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Any way out of the dialog, whether close, Next or back, marks the intro as shown.
        // cancel() also leads to dismiss, so marking it twice from the close or Next handlers does
        // no harm. After this, findBuyers and findSuppliers skip straight to page 1.
        alertDialog.setOnDismissListener(dialog -> popupPreferences.markOnboardingIntroPopupShown());
        ivClose.setOnClickListener(view -> {
            popupPreferences.markOnboardingIntroPopupShown();
            alertDialog.cancel();
        });

        btnNext.setOnClickListener(view -> {
            alertDialog.cancel();
            popupPreferences.markOnboardingIntroPopupShown();
            showOnboardingProductsPage1();
        });
    }
    /**
     * Cached page 1 dialog. Its listeners and adapter are attached only the first time, and every
     * later call just shows it again.
     */
    AlertDialog onboardingPage1;
    private void showOnboardingProductsPage1() {
        if(onboardingPage1 == null){
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            View v = View.inflate(getActivity(),R.layout.dialog_onboard_products_page_1,null);
            ListView lvList = (ListView) v.findViewById(R.id.lvList);
            Button btnNext = (Button) v.findViewById(R.id.btnNext);


            // Single choice: every industry is cleared and then only the tapped one is flagged and
            // stored in selectedIndustry. notifyDataSetChanged redraws the checkboxes to match.
            lvList.setOnItemClickListener((parent, view, position, id) -> {
                selectedIndustry = industries.get(position);
                Iterator<IndustryType> iterator = industries.iterator();
                while (iterator.hasNext()){
                    iterator.next().isSelected = false;
                }
                selectedIndustry.isSelected = true;
                industriesAdapter.notifyDataSetChanged();
            });

            btnNext.setOnClickListener(view -> {
                // The page only moves on when selectedIndustry is set and still flagged. That
                // keeps updateUserDetails, which reads selectedIndustry without a null check, from
                // running without an industry.
                if(selectedIndustry == null || !selectedIndustry.isSelected){
                    Toast.makeText(parentActivity,"Please select an Industry",Toast.LENGTH_LONG).show();
                }else{
                    onboardingPage1.dismiss();
                    showOnboardingProductsPage2();
                }
            });

            // The touch handler calls the list's onTouchEvent itself and then returns true, so the
            // list still scrolls and handles item clicks while the listener consumes the event.
            lvList.setOnTouchListener((touched, event) -> {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        touched.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        touched.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                touched.onTouchEvent(event);
                return true;
            });
            lvList.setAdapter(industriesAdapter);
            alertBuilder.setView(v);
            onboardingPage1 = alertBuilder.create();
            onboardingPage1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Industries are fetched only while the list is empty. The dialog opens right away and
        // fills in when the response arrives and notifies the adapter.
        if(industries.size() == 0) getIndustries();
        onboardingPage1.show();
        parentActivity.logPage("product-onboarding-popup-page-1");
    }

    /**
     * getIndustries replaces this whole list rather than editing it. Both the adapter and the
     * click handler read the field on each call, so they always see the newest list.
     */
    private List<IndustryType> industries = new ArrayList<>();

    /**
     * Row adapter for page 1. Item ids are the industry ids, and the Holder stored in each row's
     * tag lets recycled rows skip the findViewById lookups.
     */
    private BaseAdapter industriesAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return industries.size();
        }

        @Override
        public IndustryType getItem(int position) {
            return industries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Holder holder;
            if(view == null){
                view = View.inflate(parentActivity, R.layout.list_item_onboarding, null);
                holder = new Holder();
                holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                holder.cbSelected = (CheckBox) view.findViewById(R.id.cbSelected);

                view.setTag(holder);
            }else{
                holder = (Holder) view.getTag();
            }

            IndustryType item = getItem(position);
            holder.tvTitle.setText(item.getIndustryName());
            holder.cbSelected.setChecked(item.isSelected);
            return view;
        }

        class Holder {
            TextView tvTitle;
            CheckBox cbSelected;
        }
    };

    private UsersApi userApi;

    private ProfileApi profileApi;

    private IndustryType selectedIndustry;

    Product selectedProductObj;

    private void getIndustries() {
        // On success the list is replaced and the entry whose id equals the stored industry id
        // gets its checkbox ticked; the break stops at the first match. On failure a toast appears
        // only when the base MObserver.onError(e, activity) returns false.
        profileApi.getIndustryTypes()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<IndustryTypeWrapper>() {
                    @Override
                    public void onError(Throwable e) {

                        if(!super.onError(e,parentActivity)){
                            Toast.makeText(parentActivity,"Failed to fetch industries",Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onNext(IndustryTypeWrapper industryTypeWrapper) {
                        industries = industryTypeWrapper.getIndustries();
                        for(IndustryType type : industries){
                            if(type.getId() == pm.getIndustryId()){
                                type.isSelected = true;
                                break;
                            }
                        }
                        industriesAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * The page 2 dialog plus the company and role values it collects. updateUserDetails later
     * sends these two values and copies them into preferences.
     */
    AlertDialog onboardingPage2;
    private String selectedJobRole;
    private String selectedCompanyName;

    private void showOnboardingProductsPage2() {
        // The fields are pre-filled from the stored company and designation only on the first
        // build. After that the dialog keeps whatever was last typed.
        if(onboardingPage2 == null){
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            View v = View.inflate(getActivity(),R.layout.dialog_onboard_products_page_2,null);

            Button btnNext = (Button) v.findViewById(R.id.btnNext);
            EditText etCompanyName = (EditText) v.findViewById(R.id.etCompanyName);
            EditText etJobRole = (EditText) v.findViewById(R.id.etJobRole);
            etCompanyName.setText(pm.getCompany());
            etJobRole.setText(pm.getDesignation());

            alertBuilder.setView(v);
            onboardingPage2 = alertBuilder.create();
            onboardingPage2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


            // Cancelling by back press or a touch outside keeps the typed text and returns to page
            // 1, which is itself cached, so earlier choices survive the trip back.
            onboardingPage2.setOnCancelListener(dialog -> {
                selectedCompanyName = etCompanyName.getText().toString();
                selectedJobRole = etJobRole.getText().toString();

                onboardingPage2.dismiss();
                showOnboardingProductsPage1();
            });
            btnNext.setOnClickListener(view -> {
                selectedCompanyName = etCompanyName.getText().toString();
                selectedJobRole = etJobRole.getText().toString();
                // Both fields must be non-empty before page 3 opens. Length is checked without
                // trimming, so a value of a single space passes. If either is empty, the error
                // popup opens over page 2, which stays showing.
                if(selectedCompanyName.length() == 0 || selectedJobRole.length() == 0){
                   showOnboardingPage2ErrorPopup();
                }else{
                    onboardingPage2.dismiss();
                    showOnboardingProductsPage3();
                }
            });
        }

        onboardingPage2.show();
        parentActivity.logPage("product-onboarding-popup-page-2");
    }


    AlertDialog onboardingPage2ErrorPopup;

    /**
     * Built once and reused. Its close button only cancels the popup itself, leaving page 2 open
     * for corrections.
     */
    private void showOnboardingPage2ErrorPopup() {
        if(onboardingPage2ErrorPopup == null){
            onboardingPage2ErrorPopup = new AlertDialog.Builder(getActivity()).create();
            onboardingPage2ErrorPopup.setTitle(R.string.onboarding_error_title_alert);
            onboardingPage2ErrorPopup.setMessage(getString(R.string.onboarding_page2_error_message));
            onboardingPage2ErrorPopup.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.onboarding_error_button_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onboardingPage2ErrorPopup.cancel();
                }
            });

        }
        onboardingPage2ErrorPopup.show();
        parentActivity.logPage("product-onboarding-popup-page-2-error");
    }


    AlertDialog onboardingPage3;
    /**
     * Filled from the flagged roles each time page 3 is cancelled or Next is pressed, and sent
     * with the trade product in updateUserDetails.
     */
    private List<Role> selectedRoles = new ArrayList<>();
    private String selectedProduct;

    private boolean itemSelected = false;

    private void showOnboardingProductsPage3() {
        if(onboardingPage3 == null){
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            View v = View.inflate(getActivity(),R.layout.dialog_onboard_products_page_3,null);

            Button btnNext = (Button) v.findViewById(R.id.btnNext);
            final AutoCompleteTextView actvProductName = (AutoCompleteTextView) v.findViewById(R.id.actvProductName);
            // Suggestions can start after one typed character. The adapter wraps optionsList, and
            // the Rx chain below refills the adapter.
            actvProductName.setThreshold(1);
            adapter = new AutocompleteProductsAdapter(parentActivity, optionsList);;
            actvProductName.setAdapter(adapter);

            actvProductName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only a tap on a suggestion sets selectedProductObj. Its id goes into the
                    // trade product; if the user never taps a suggestion, the id stays null and
                    // only the typed name is sent.
                    selectedProductObj = (Product) parent.getItemAtPosition(position);

                }
            });


            // Typing is debounced by 600 ms, so a product lookup goes out only after a pause.
            // textChangeEvents emits the current text on subscription, and firstTime drops the
            // first event to reach the filter. Empty text clears the suggestions and sends no
            // request. switchMap drops the result of any older lookup once a newer one starts, so
            // the dropdown only reflects the latest text. A failed lookup turns into an empty
            // stream, so one network error does not end the typing subscription.
            RxTextView.textChangeEvents(actvProductName)
                    .debounce(600, TimeUnit.MILLISECONDS) // default Scheduler is Computation
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(new Func1<TextViewTextChangeEvent, Boolean>() {
                        @Override
                        public Boolean call(TextViewTextChangeEvent textViewTextChangeEvent) {

                            boolean result;
                            if (firstTime){
                                firstTime = false;
                                result = false;
                            } else if(textViewTextChangeEvent == null || textViewTextChangeEvent.text().toString().length() == 0){
                                adapter.clear();
                                adapter.getFilter().filter(null);
                                result = false;
                            }else{
                                result = true;
                            }

                            return result;
                        }
                    }).switchMap(s -> productsApi.getFilteredProducts(s.text().toString())
                            .subscribeOn(Schedulers.newThread())
                            .onErrorResumeNext(Observable.<ProductsResponse>empty()))
                    .flatMap(new Func1<ProductsResponse, Observable<List<Product>>>() {
                        @Override
                        public Observable<List<Product>> call(ProductsResponse productsResponse) {
                                return Observable.just(productsResponse.getProducts());
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new MObserver<List<Product>>() {
                        @Override
                        public void onError(Throwable e) {
                            LogUtil.log("Error" + e.getMessage());
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(List<Product> products) {

                            // Swaps in the new products, filters them against the text currently
                            // typed, and forces the dropdown open, since new data does not open it
                            // by itself.
                            adapter.clear();
                            adapter.addAll(products);
                            adapter.getFilter().filter(actvProductName.getText());
                            actvProductName.showDropDown();
                            LogUtil.log("Dropdown shown");
                        }
                    });



            ListView lvList = (ListView) v.findViewById(R.id.lvList);
            // Same touch handling as the page 1 list, so the roles list can scroll inside the
            // dialog.
            lvList.setOnTouchListener((touched, event) -> {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        touched.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        touched.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                touched.onTouchEvent(event);
                return true;
            });
            // Multiple choice: each tap flips only the tapped role. The chosen roles are collected
            // when the page is left.
            lvList.setOnItemClickListener((parent, view, position, id) -> {
                Role item = roles.get(position);
                item.isSelected = !item.isSelected;
                rolesAdapter.notifyDataSetChanged();
            });

            lvList.setAdapter(rolesAdapter);
            // Roles are fetched once, when page 3 is first built; later visits reuse the cached
            // dialog and list.
            getRoles();

            alertBuilder.setView(v);
            onboardingPage3 = alertBuilder.create();
            onboardingPage3.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


            // Cancelling saves the product text and the ticked roles, then goes back to page 2.
            // selectedRoles is cleared before refilling so a role never appears twice.
            onboardingPage3.setOnCancelListener(dialog -> {
                selectedProduct = actvProductName.getText().toString();

                selectedRoles.clear();
                for(Role role : roles){
                    if(role.isSelected){
                        selectedRoles.add(role);
                    }
                }

                onboardingPage3.dismiss();
                showOnboardingProductsPage2();
            });
            btnNext.setOnClickListener(view -> {

                selectedProduct = actvProductName.getText().toString();

                selectedRoles.clear();
                for(Role role : roles){
                    if(role.isSelected){
                        selectedRoles.add(role);
                    }
                }
                // Page 4 opens only with a product name and at least one ticked role. For example,
                // "steel" with no roles ticked shows the page 3 error popup.
                if(selectedProduct.length() == 0 || selectedRoles.size() == 0){
                    showOnboardingPage3ErrorPopup();
                }else{
                    onboardingPage3.dismiss();
                    showOnboardingProductsPage4();
                }
            });
        }

        onboardingPage3.show();
        parentActivity.logPage("product-onboarding-popup-page-3");
    }


    AlertDialog onboardingPage3ErrorPopup;

    /**
     * Built once; closing it leaves page 3 open underneath.
     */
    private void showOnboardingPage3ErrorPopup() {
        if(onboardingPage3ErrorPopup == null){
            onboardingPage3ErrorPopup = new AlertDialog.Builder(getActivity()).create();
            onboardingPage3ErrorPopup.setTitle(R.string.onboarding_error_title_alert);
            onboardingPage3ErrorPopup.setMessage(getString(R.string.onboarding_page3_error_message));
            onboardingPage3ErrorPopup.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.onboarding_error_button_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onboardingPage3ErrorPopup.cancel();
                }
            });

        }
        onboardingPage3ErrorPopup.show();
        parentActivity.logPage("product-onboarding-popup-page-3-error");
    }


    /**
     * getRoles replaces this list as a whole; the click handler, the cancel handler and
     * rolesAdapter all read the field anew each time.
     */
    private List<Role> roles = new ArrayList<>();

    /**
     * Read and cleared by the page 3 filter, so only the first debounced text event is skipped.
     */
    boolean firstTime = true;

    /**
     * Starting data for the autocomplete adapter; the Rx chain clears and refills the adapter
     * after each lookup.
     */
    List<Product> optionsList = new ArrayList<>();
    private AutocompleteProductsAdapter adapter;

    /**
     * Row adapter for page 3. It reuses the onboarding row layout, uses the position as the item
     * id and turns off all-caps so role names keep their own case.
     */
    private BaseAdapter rolesAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return roles.size();
        }

        @Override
        public Role getItem(int position) {
            return roles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Holder holder;
            if(view == null){
                view = View.inflate(parentActivity, R.layout.list_item_onboarding, null);
                holder = new Holder();
                holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                holder.cbSelected = (CheckBox) view.findViewById(R.id.cbSelected);

                view.setTag(holder);
            }else{
                holder = (Holder) view.getTag();
            }

            Role item = getItem(position);
            holder.tvTitle.setText(item.getName());
            holder.tvTitle.setAllCaps(false);
            holder.cbSelected.setChecked(item.isSelected);
            return view;
        }

        class Holder {
            TextView tvTitle;
            CheckBox cbSelected;
        }
    };

    private void getRoles() {

        // On success the whole roles list is replaced and redrawn. On failure a toast appears only
        // when the base handler returns false.
        profileApi.getRoles()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<RolesWrapper>() {
                    @Override
                    public void onError(Throwable e) {
                        if(!super.onError(e,parentActivity)){
                            Toast.makeText(parentActivity,"Failed to fetch roles",Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onNext(RolesWrapper rolesWrapper) {
                        roles = rolesWrapper.getRoles();
                        rolesAdapter.notifyDataSetChanged();
                    }
                });

    }

    AlertDialog onboardingPage4;

    private void showOnboardingProductsPage4() {
        if(onboardingPage4 == null){
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            View v = View.inflate(getActivity(),R.layout.dialog_onboard_products_page_4,null);

            Button btnDone = (Button) v.findViewById(R.id.btnDone);
            // Kept in a field so onActivityResult can show the picked photo in it. It is only
            // non-null once page 4 has been built.
            ivThumbnail = (ImageView) v.findViewById(R.id.ivThumbnail);
            ivThumbnail.setOnClickListener(v1 -> {
                // Opens any app that can pick an image. The result comes back under SELECT_PHOTO
                // and sets imagePath.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            });
            String imageUrl = pm.getImageUrl();
            // The stored URL is treated as missing when it is null, empty or the literal text
            // "null". In that case the empty avatar is loaded; otherwise the stored path is
            // appended to the image host from DeveloperControl.
            if(imageUrl == null || imageUrl.length() == 0 || imageUrl.equals("null")){
                Picasso.with(parentActivity).load(R.drawable.avatar_empty).fit().centerCrop().error(R.drawable.avatar_empty).placeholder(R.drawable.avatar_empty).into(ivThumbnail);
            }else{
                Picasso.with(parentActivity).load(DeveloperControl.getImageUrl(parentActivity)+imageUrl).fit().centerCrop().error(R.drawable.avatar_empty).placeholder(R.drawable.avatar_empty).error(R.drawable.avatar_empty).into(ivThumbnail);
            }




            alertBuilder.setView(v);
            onboardingPage4 = alertBuilder.create();
            // Cancelling page 4 goes back to the cached page 3 with its earlier product and roles
            // still in place.
            onboardingPage4.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                   showOnboardingProductsPage3();
               }
           });

            onboardingPage4.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Done closes the page and starts saving; saveProductsProfile blocks a second save
            // while one is running.
            btnDone.setOnClickListener(view -> {
                onboardingPage4.dismiss();
                saveProductsProfile();
            });
        }

        onboardingPage4.show();
        parentActivity.logPage("product-onboarding-popup-page-4");
    }

    private ImageView ivThumbnail;
    private ImagesApi imagesApi;
    private ProductsApi productsApi;


    private void saveProductsProfile() {
        // inProgress stops a second tap from starting parallel uploads and updates. The success
        // and failure paths in uploadImage and updateUserDetails set it back to false.
        if(!inProgress){
            inProgress = true;
            uploadImage(imagePath);
        }

    }

    /**
     * Local file path of the picked photo, set in onActivityResult; it stays null when the user
     * picks nothing.
     */
    private String imagePath;
    /**
     * Server URL from a successful upload. updateUserDetails replaces the profile image only when
     * this is non-null.
     */
    private String imageUrl;
    private boolean inProgress;


    /**
     * Shows the blocking progress dialog and then takes one of two paths. With no picked photo
     * (uri null) it goes straight to updateUserDetails. Otherwise it uploads the file as
     * application/octet-stream under "profile", saves the returned URL in the field and in
     * preferences, and then updates the details.
     */
    protected void uploadImage(String uri) {
        pDialog.setTitle("Updating profile");
        pDialog.setCancelable(false);

        pDialog.setMessage("Please wait...");
        pDialog.show();
        if (uri == null) {
            updateUserDetails();
        } else {
            File image = new File(uri);
            final TypedFile typedImage = new TypedFile("application/octet-stream", image);
            imagesApi.uploadImage(typedImage, "profile")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(new MObserver<ImagesResponse>() {
                        @Override
                        public void onError(Throwable e) {
                            // The error popup's dismiss listener calls updateUserDetails, so a
                            // failed upload still goes on to save the profile, keeping the
                            // previous image URL.
                            showOnboardingImageUploadError();
                            if(!super.onError(e,parentActivity)){
                                Toast.makeText(parentActivity, "Image upload failed.", Toast.LENGTH_SHORT).show();
                                pDialog.dismiss();
                                inProgress = false;
                            }
                        }

                        @Override
                        public void onNext(ImagesResponse imagesResponse) {

                            inProgress = false;
                            imageUrl = imagesResponse.getData().getUrl();
                            pm.setImageUrl(imageUrl);
                            updateUserDetails();
                        }
                    });

        }
    }

    AlertDialog onboardingImageUploadError;
    /**
     * Built once. Both the close button and any other way of dismissing it lead through the
     * dismiss listener to updateUserDetails.
     */
    private void showOnboardingImageUploadError() {
        if(onboardingImageUploadError == null){
            onboardingImageUploadError = new AlertDialog.Builder(getActivity()).create();
            onboardingImageUploadError.setTitle(R.string.onboarding_error_title_image_upload_failed);
            onboardingImageUploadError.setMessage(getString(R.string.onboarding_error_message_image_upload_failed));
            onboardingImageUploadError.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.onboarding_error_button_close), (dialog, which) -> onboardingImageUploadError.dismiss());
            onboardingImageUploadError.setOnDismissListener(dialog -> updateUserDetails());
        }
        onboardingImageUploadError.show();
    }

    private void updateUserDetails() {
        // Starts from the stored user and fills in the chosen industry, company and role. The
        // image URL is replaced only when an upload produced a new one. selectedIndustry is
        // non-null here because page 1 will not advance without it.
        User u = pm.getUserObject();
        u.Description = selectedIndustry.getIndustryName();
        u.Company = selectedCompanyName;
        u.Role = selectedJobRole;
        u.setIndustryId(selectedIndustry.getId());
        u.setIndustryImage(selectedIndustry.getImageUrl());
        u.setIndustryName(selectedIndustry.getIndustryName());
        if(imageUrl != null) u.ImgUrl = imageUrl;

        // Two requests run one after the other: the profile update, then the trade-products update
        // built in flatMap. If either fails, the chain ends in onError, which closes the progress
        // dialog and clears inProgress.
        profileApi.updateProfile(u)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .flatMap(response -> {
                    // The product id is only set when a suggestion was picked on page 3. A freely
                    // typed product sends its name with a null id, alongside the selected roles.
                    Integer productId = null;
                    if(selectedProductObj != null){
                        productId = selectedProductObj.getId();
                    }
                    TradeProductsWrapper tradeProducts = new TradeProductsWrapper(new TradeProduct(selectedProduct,productId,selectedRoles));
                    return profileApi.updateRoles(tradeProducts)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.newThread());
                }).subscribe(new MObserver<User>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pDialog.dismiss();
                        inProgress = false;
                        if(!super.onError(e,parentActivity)){
                            Toast.makeText(parentActivity,"Failed to update",Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onNext(User response) {
                        LogUtil.log("Trade Producst: "+response);
                        // Copies the sent values into preferences and stores the product list the
                        // server returned. When that list is non-empty, later findBuyers and
                        // findSuppliers calls go straight to the market screens instead of
                        // onboarding.
                        inProgress = false;
                        Toast.makeText(parentActivity,"Updated",Toast.LENGTH_LONG).show();
                        pm.setDesignation(selectedJobRole);
                        pm.setDescription(selectedIndustry.getIndustryName());
                        pm.setCompany(selectedCompanyName);
                        pm.setIndustryId(selectedIndustry.getId());
                        pm.setIndustryName(selectedIndustry.getIndustryName());
                        pm.setIndustryImage(selectedIndustry.getImageUrl());
                        pm.setTradeProducts(response.getProductList());
                        pDialog.dismiss();

                        showOnboardingCompletePopup();
                    }
                });
    }

    AlertDialog onboardingCompletePopup;
    /**
     * Built once. Done closes the popup and repeats the search that started onboarding, chosen by
     * isSell, so the new trade products send it on to the market screen. View opens
     * SettingsFragment with the "my_profile" page argument through changePage.
     */
    private void showOnboardingCompletePopup() {
        if(onboardingCompletePopup == null){
            onboardingCompletePopup = new AlertDialog.Builder(getActivity()).create();
            onboardingCompletePopup.setTitle(R.string.onboarding_complete_title);
            onboardingCompletePopup.setMessage(getString(R.string.onboarding_complete_body));
            onboardingCompletePopup.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.onboarding_complete_button_done), (dialog, which) -> {
                onboardingCompletePopup.cancel();
                if(!isSell){
                    //Buy
                    findSuppliers(searchedProduct);
                }else{
                    //Sell
                    findBuyers(searchedProduct);
                }
            });
            onboardingCompletePopup.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.view), (dialog, which) -> {
                onboardingCompletePopup.cancel();
                SettingsFragment f = new SettingsFragment();
                Bundle b = new Bundle();
                b.putString("page", "my_profile");
                f.setArguments(b);
                parentActivity.changePage(f,5);
            });

        }
        onboardingCompletePopup.show();
        parentActivity.logPage("product-onboarding-popup-complete");
        // AlertDialog creates its buttons only when it is first shown, so getButton can return
        // null before show. That is why the colour is set here, after show, behind a null check.
        Button btnNegative = onboardingCompletePopup.getButton(AlertDialog.BUTTON_NEGATIVE);
        if(btnNegative != null){
            btnNegative.setTextColor(ContextCompat.getColor(getActivity(),R.color.text_color_purple));
        }
    }

    private void sendFuzzyMatchMessage(String type, String message) {

        // Looks up a fixed admin contact in the local database, sends it the message over the XMPP
        // service with the given type, and then opens that contact's chat. A failed send is only
        // printed, and the chat still opens.
        User admin = DB.getContactByPhoneNumber(parentActivity, "+6590000000");
        App app = (App) parentActivity.getApplication();
        try {
            app.getXmppService().sendFuzzyMatchMessage(message,
                    admin.CombinedPhoneNumber,
                    1, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Fragment chatFragment = new ChatsFragment(admin);
        parentActivity.changePage(chatFragment, 1);
    }

    private void showWhatsNew() {

        // A new dialog every time. Closing it runs the same three-flag check as the second branch
        // of determineOnboardingPopupToShow before offering the product intro.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        View v = View.inflate(getActivity(),R.layout.dialog_whats_new,null);

        Button btnClose = (Button) v.findViewById(R.id.btnClose);
        alertBuilder.setView(v);
        final AlertDialog alertDialog = alertBuilder.create();


        alertDialog.show();

        btnClose.setOnClickListener(view -> {
            alertDialog.cancel();

            if(!popupPreferences.hasLegacyOnboardingIntroPopupShown()){
                if(pm.getTradeProducts().size() == 0){
                    if(!popupPreferences.hasOnboardingIntroPopupShown()){
                        //show popup to onboard
                        showOnboardingPopup();

                    }
                }
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK returns from the market, photo or tutorial screens are acted on here.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == KEYS.REQUEST_BUY || requestCode == KEYS.REQUEST_SELL || requestCode == KEYS.REQUEST_BROKER){
                // The market screens may return a channel id. If the data or the extra is missing,
                // a fixed default id is used. The channel is then looked up in the local database:
                // a missing channel gives an error toast, and a found one opens ChatsFragment
                // through changePage.
                int channelId;
                if (data != null) {
                    channelId = data.getIntExtra("EXTRA_KEY_CHANNEL_ID",112);
                }else{
                    channelId = 112;
                }

                Channel tradersChannel = DB.getChannelById(parentActivity, channelId);
                if (tradersChannel == null) {
                    LogUtil.log("Traders channel not found");
                    Toast.makeText(parentActivity, "Error!", Toast.LENGTH_LONG).show();
                } else {
                    parentActivity.changePage(new ChatsFragment(tradersChannel), 1);
                }
            }else if(requestCode == SELECT_PHOTO){
                if (data != null) {
                    InputStream ImageStream = null;
                    Cursor cursor = null;
                    // The input stream is opened first, so a URI that cannot be read fails early.
                    // The file path then comes from the MediaStore DATA column. A null or empty
                    // cursor throws, is caught and printed, and leaves imagePath and the thumbnail
                    // as they were. The finally block closes the cursor and the stream on every
                    // path.
                    try {
                        Uri uri = data.getData();
                        ImageStream = parentActivity.getContentResolver().openInputStream(uri);
                        cursor = parentActivity.getContentResolver().query(uri, new String[] { MediaStore.Video.Media.DATA }, null, null, null);
                        cursor.moveToFirst();
                        imagePath = cursor.getString(0);
                        Picasso.with(parentActivity).load(new File(imagePath)).into(ivThumbnail);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (ImageStream != null) {
                            try {
                                ImageStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }else if(requestCode == REQUEST_CODE_ONBOARDING){
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if(extras != null){
                        // The tutorial returns one of three choices. The first opens the data gate
                        // screen. The second reloads home with open_search=true and, 300 ms later
                        // on the main thread, asks for the soft keyboard on the WebView. The third
                        // opens the supply-chain channel, as a WebView page for one flavour and
                        // through openChannelType for the rest. Any other value does nothing.
                        int result = extras.getInt(OnboardingTutorialActivity.RESULT_KEY);
                        switch (result){
                            case 9001:
                                // open the data gate screen
                                Intent i = new Intent(parentActivity, DataGateActivity.class);
                                startActivity(i);
                                break;
                            case 9002:
                                // reload the home page with search opened
                                webViewController.initWithUrl(Urls.getSiteURL() + "/home?token=" + pm.getToken() + "&lang=" + lang + "&release=" + webViewRelease + "&open_search=true");

                                new Handler().postDelayed(() -> {
                                    InputMethodManager inputManager = (InputMethodManager)
                                            parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                                    if(inputManager != null){
                                        inputManager.showSoftInput(webview, InputMethodManager.SHOW_IMPLICIT);
                                    }

                                },300);
                                break;
                            case 9003:
                                // open the supply chain channel
                                switch (DeveloperControl.product){
                                    case "aarti":
                                        webview.loadUrl(Urls.getChannelDetailURL(112,pm.getToken()));
                                        break;
                                    default:
                                        parentActivity.openChannelType(2);

                                }

                                break;
                        }
                    }

                }
            }

        }else if(resultCode == KEYS.REQUEST_BROKER){
            if(requestCode == KEYS.REQUEST_BUY){
                if(data != null){
                    String keySearch = data.getStringExtra(KEYS.SEARCH_KEY);
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the WebView had history and went back a page. false tells the
        // caller the fragment did not use the back press, so the host can handle it.
        boolean isHandled = false;
        if (webview.canGoBack()) {
            webview.goBack();
            isHandled = true;
        }
        return isHandled;
    }

    /**
     * Request code for the image picker started from page 4; it goes to the SELECT_PHOTO branch of
     * onActivityResult.
     */
    private int SELECT_PHOTO = 1234;

    public void linkWebViewFile(Uri result) {
        // Passes a file the user picked on to the controller for the WebView's pending file
        // request.
        webViewController.linkWebViewFile(result);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_PERMISSION_CODE){
            // Every requested permission is checked, but determineOnboardingPopupToShow runs at
            // most once, after the loop.
            boolean proceed = false;
            // A grant, or a denial with no rationale available (the "never ask again" case), sets
            // proceed. A write-storage denial that still has a rationale opens the rationale
            // dialog, which continues or asks again by itself. For example, write granted and read
            // denied sets proceed to true; both denied with rationale leaves proceed false, and
            // only the dialog moves things on.
            for (int i = 0, len = permissions.length; i < len; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    boolean showRationale = shouldShowRequestPermissionRationale(permission);
                    if (!showRationale) {
                        // user denied flagging NEVER ASK AGAIN
                        proceed = true;

                    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                        showRationale(permission, R.string.storage_permission_denied_explain);

                    }
                } else {

                        proceed = true;

                }
            }
            if (proceed) {
                determineOnboardingPopupToShow();
            }
        }
    }

    private void showRationale(String permission, int message) {
        new AlertDialog.Builder(parentActivity, R.style.YearMonthPicker)
                .setTitle(getString(R.string.permission_denied))
                .setMessage(getString(message))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.im_sure), (dialog, which) -> {
                    dialog.dismiss();
                    determineOnboardingPopupToShow();
                })
                .setPositiveButton(getString(R.string.retry), (dialog, which) -> {
                    requestPermissionsSafely(new String[]{permission}, REQUEST_PERMISSION_CODE);
                    dialog.dismiss();
                })
                .create()
                .show();
    }

    /**
     * Skips both the trade-product check and the flavour switch. It always opens the buyer
     * specification screen with the product name and the channel id, which onActivityResult reads
     * back under REQUEST_BUY.
     */
    public void findBuyers(String productName, int channelId) {
        Intent intent = new Intent(parentActivity, BuyerSpecificationActivity.class);
        intent.putExtra("SEARCHED_KEY",productName);
        intent.putExtra("EXTRA_KEY_CHANNEL_ID",channelId);
        startActivityForResult(intent,KEYS.REQUEST_BUY);
    }

    public void findSuppliers(String productName, int channelId) {

        // Opens the seller specification screen with the channel id only when trade products are
        // stored. Unlike the one-argument overload, it does nothing otherwise and never starts
        // onboarding.
        if(pm.getTradeProducts().size() > 0){
            Intent i = new Intent(parentActivity, SellerSpecificationActivity.class);
            i.putExtra("SEARCHED_KEY", productName);
            i.putExtra("TO_COMPANY", "weltevia");
            i.putExtra("TRADE_TERM", getString(R.string.market_buy_list_request_price));
            i.putExtra("EXTRA_KEY_CHANNEL_ID",channelId);
            startActivityForResult(i, KEYS.REQUEST_BUY);
        }

    }
}
