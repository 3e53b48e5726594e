/*
 * Hosts a web page in a WebView through WebViewController and links it to native screens.
 * onViewCreated builds the controller and loads a URL made of the data-gate endpoint, the stored
 * user token, the device language and a release parameter. While the fragment is resumed, a
 * download-complete receiver passes finished downloads to the controller, and back and home
 * presses go through the controller's back flag. findBuyers and findSuppliers open specification
 * screens, and an OK result from them opens the chat for the returned channel.
 */
package com.weltevia.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.weltevia.R;
import com.weltevia.activities.BuyerSpecificationActivity;
import com.weltevia.activities.ChannelMessagesActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.SellerSpecificationActivity;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.blueprints.BaseFragment;
import com.weltevia.constants.Urls;
import com.weltevia.controllers.WebViewController;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.utilities.LogUtil;

import java.util.Locale;

public class DataGateFragment extends BaseFragment {

    private WebView webview;
    private ImageView ivThumbnail;
    private WebViewController webViewController;
    private String imagePath;
    private int SELECT_PHOTO = 1234;
    private ImageView ivLoadingImage;
    private View wrapperError;
    private View wrapperLoading;
    private SwipeRefreshLayout swipeRefreshView;
    BaseActivity parentActivity;
    private UserPreferences pm;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseActivity or this cast throws ClassCastException; this reference
        // is reused for logging, receivers, preferences and launching screens.
        parentActivity = (BaseActivity) getActivity();
        pm=new UserPreferences(parentActivity);

    }

    @Override
    public void onResume() {
        super.onResume();
        parentActivity.logPage("data-gate-page");
        // Registered here and unregistered in onPause so the pair stays balanced; the receiver
        // calls webViewController, which onViewCreated has already built before the fragment first
        // resumes.
        parentActivity.registerReceiver(downloadComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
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


        swipeRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshView);
        // Swipe to refresh is disabled
        swipeRefreshView.setEnabled(false);
        // Only fires if the layout is enabled again; the controller is handed the layout itself.
        swipeRefreshView.setOnRefreshListener(() -> {
            LogUtil.log("On Refresh Called");
            webViewController.refresh(swipeRefreshView);
        });


        wrapperLoading = view.findViewById(R.id.wrapperLoading);
        ivLoadingImage = (ImageView) view.findViewById(R.id.ivLoadingImage);
        wrapperError = view.findViewById(R.id.wrapperError);
        webview = (WebView) view.findViewById(R.id.webView);

        // Glide plays the animated loading drawable inside the loading wrapper, caching the
        // transformed result on disk.
        Glide.with(this).load(R.drawable.loading_anim).diskCacheStrategy(DiskCacheStrategy.RESULT).fitCenter().into(ivLoadingImage);


        // The controller gets the loading and error wrappers along with the WebView; every later
        // use of webViewController in this class relies on this assignment.
        webViewController = new WebViewController(parentActivity, webview, wrapperLoading, wrapperError);

        Locale locale = Locale.getDefault();
        // Only the language code, lowercased; for a French locale lang is "fr", so the URL ends in
        // "&lang=fr&release=2".
        String lang = locale.getLanguage().toLowerCase();

        // The token is appended directly after the endpoint string, so that string must already
        // end where the token value belongs; language and release follow as query parameters.
        webViewController.initWithUrl(Urls.getDataGateEngPoint() + pm.getToken() + "&lang="+lang+"&release=2");
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home/up button behaves exactly like the back key; the returned flag
                // says whether the event was consumed.
                result = onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onBackPressed() {
        LogUtil.log("Date Gate Fragment: Back Pressed");
        boolean result = true;
        // When the page itself started the back action, the flag is cleared first so the next
        // press is handled normally, then WebView history is used; with no history, false tells
        // the caller the press was not handled.
        if (webViewController.isBackInitiatedByWebview()) {
            webViewController.setBackInitiatedByWebview(false);

            if (            webview.canGoBack()) {
                webview.goBack();
            }else {
                result = false;
            }

        } else {
           // Otherwise the controller is told of the press and the event counts as consumed.
           webViewController.notifyBackPressed();
        }


        return result;
    }



    /**
     * Public entry point that hands a file Uri to the controller unchanged.
     */
    public void linkWebViewFile(Uri result) {
        webViewController.linkWebViewFile(result);

    }

    public void findBuyers(String productName, int channelId) {
        // Nothing happens when the user has no trade products; both launchers use REQUEST_BUY, so
        // onActivityResult handles their results the same way.
        if (pm.getTradeProducts().size() > 0) {
            Intent i = new Intent(parentActivity, BuyerSpecificationActivity.class);
            i.putExtra("SEARCHED_KEY", productName);
            i.putExtra("EXTRA_KEY_CHANNEL_ID", channelId);
            startActivityForResult(i, KEYS.REQUEST_BUY);

        }
    }

    public void findSuppliers(String productName, int channelId) {
        if (pm.getTradeProducts().size() > 0) {
            Intent i = new Intent(parentActivity, SellerSpecificationActivity.class);
            i.putExtra("SEARCHED_KEY", productName);
            // Unlike findBuyers, a fixed target company and a localized trade-term string are
            // added as extras.
            i.putExtra("TO_COMPANY", "weltevia");
            i.putExtra("TRADE_TERM", getString(R.string.market_buy_list_request_price));
            i.putExtra("EXTRA_KEY_CHANNEL_ID", channelId);
            startActivityForResult(i, KEYS.REQUEST_BUY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // goes to the chat page
            if (requestCode == KEYS.REQUEST_BUY
                    || requestCode == KEYS.REQUEST_SELL) {

                // Fallback channel id 112 is used both when no result Intent comes back and when
                // it lacks the channel extra.
                int channelId = 112;
                if (data != null) {
                    channelId = data.getIntExtra("EXTRA_KEY_CHANNEL_ID", 112);
                }
                // A channel missing from the DB leads to a generic error toast instead of a chat.
                Channel tradersChannel = DB.getChannelById(parentActivity, channelId);


                if (tradersChannel != null) {


                    // Inside HomeActivity the chat replaces the current page in place at page
                    // index 1; any other host gets a separate ChannelMessagesActivity with the
                    // channel as an extra and CHANNEL_INFO false.
                    if (parentActivity instanceof HomeActivity) {
                        ((HomeActivity) parentActivity).changePage(new ChatsFragment(tradersChannel), 1);
                    } else {
                        Intent i = new Intent(parentActivity, ChannelMessagesActivity.class);
                        i.putExtra("CHANNEL", tradersChannel);
                        i.putExtra("CHANNEL_INFO", false);
                        startActivity(i);
                    }

                } else {
                    LogUtil.log("Traders channel not found");
                    Toast.makeText(parentActivity, "Error!", Toast.LENGTH_LONG).show();
                }


            }
        }
    }



    /**
     * Passes each download-complete broadcast Intent to the controller; it is only registered
     * between onResume and onPause.
     */
    private BroadcastReceiver downloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            webViewController.downloadCompleted(intent);
        }
    };



    /**
     * Request codes for startActivityForResult; onActivityResult accepts REQUEST_BUY and
     * REQUEST_SELL.
     */
    public interface KEYS {
        int REQUEST_BUY = 1001;
        int REQUEST_SELL = 1002;
        int REQUEST_BROKER= 1003;
    }
}
