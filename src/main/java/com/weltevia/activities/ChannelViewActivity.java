package com.weltevia.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.constants.Urls;
import com.weltevia.controllers.WebViewController;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.CompaniesApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import retrofit.client.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Here, we are using a webview to run a webpage.
 */
public class ChannelViewActivity extends BaseActivity {
    ActionBar actionBar;
    Context context;
    private ImageView ivThumbnail;
    private ImageView ivLoadingImage;
    private TextView tvCompany;
    private TextView tvWebsite;

    private TextView tvTags;
    private TextView tvShare;
    private Button btnFollow;
    private TextView tvAlternateName;
    private TextView tvAbout;
    private TextView tvReport;

    private View wrapperAbout, wrapperLoading, wrapperError;
    private TextView tvChannelName;
    private WebView webview;
    private String channelName;
    /**
     * -1 means no channel id was supplied.
     */
    private int channelId;
    private UserPreferences pm;
    CompaniesApi companiesApi;
    public final static int FOLLOW = 9001;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AnalyticsUtil.logPageOpened("Company_Feed");
        setContentView(R.layout.activity_webview_2);
        context = this;
        pm = new UserPreferences(this);

        Channel channel = (Channel) getIntent().getSerializableExtra(KEYS.CHANNEL);
        // Either source of channel id is enough; when a Channel extra is present, its id and name
        // overwrite these extras.
        channelId = getIntent().getIntExtra(KEYS.CHANNEL_ID, -1);
        channelName = getIntent().getStringExtra(KEYS.CHANNEL_NAME);
        if (channel == null && channelId == -1) {
            finish();
        } else {
            if (channel != null) {
                channelId = channel.getId();
                channelName = channel.getName();
                boolean openNewsFeed = getIntent().getBooleanExtra(KEYS.OPEN_NEWS_FEED, false);
                if (openNewsFeed) {
                    // The feed opens on top while this activity carries on setting up, so backing
                    // out of the feed returns here.
                    openNewsFeed(channel);
                }
            }
            // Built before init so that unfollowChannel has an API to call.
            companiesApi = new RequestHelper(this).getBuilder().create(CompaniesApi.class);
            init();
            setUpActionBar();
        }
    }

    private void setUpActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (channelName != null) {
                actionBar.setTitle(channelName);
            }
        }
    }

    private void init() {
        swipeRefreshView = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshView);
        // Pull-to-refresh starts disabled, so the gesture does not reach the listener below until
        // it is enabled.
        swipeRefreshView.setEnabled(false);
        swipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LogUtil.log("On Refresh Called");
                // Reads the webViewController field when it fires; init assigns that field a few
                // lines further down.
                webViewController.refresh(swipeRefreshView);
            }
        });

        wrapperLoading = findViewById(R.id.wrapperLoading);
        ivLoadingImage = (ImageView) findViewById(R.id.ivLoadingImage);
        wrapperError = findViewById(R.id.wrapperError);
        webview = (WebView) findViewById(R.id.webView);
        Glide.with(this).load(R.drawable.loading_anim).fitCenter().into(ivLoadingImage);
        webViewController = new WebViewController(this, webview, wrapperLoading, wrapperError);
        // The user token goes into the page URL along with the channel id.
        webViewController.initWithUrl(Urls.getChannelDetailURL(channelId, pm.getToken()));
    }

    private void openNewsFeed(Channel channel) {
        Intent i = new Intent(this, ChannelPublicFeedActivity.class);
        i.putExtra(ChannelPublicFeedActivity.KEYS.CHANNEL, channel);
        startActivity(i);
    }


    /**
     * Forwards each completion intent to the controller; it is only registered between onResume
     * and onPause, so completions while the activity is paused are not delivered.
     */
    private BroadcastReceiver downloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            webViewController.downloadCompleted(intent);
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; each resume registers the receiver again.
        registerReceiver(downloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(downloadComplete);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void handleSSUrl(String url) {
        if(url.startsWith("kenko://channels/unfollow/")){
            try{
                int channelId = Integer.parseInt(url.replace("kenko://channels/unfollow/", ""));
                unfollowChannel(channelId);
            }catch (Exception e){}
        }else if (url.startsWith("kenko://share")) {
            try {
                String content = URLDecoder.decode(url, "UTF-8").replace("kenko://share/", "");
                shareText(content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // Any other URL goes to HomeActivity as a navigation request, with NEW_TASK and
            // CLEAR_TOP flags, and this activity then finishes.
            Intent i = new Intent(this, HomeActivity.class);
            i.setAction("com.weltevia.ACTION_APP_NAVIGATION_WEBVIEW");
            i.putExtra("com.weltevia.ACTION_APP_NAVIGATION_WEBVIEW_URL", url);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }


    private void shareText(String content) {
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:"));
            // The subject is built from the user's full name; any failure to build or launch the
            // chooser shows a short toast.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Share from " + new UserPreferences(getApplicationContext()).getFullName());
            emailIntent.putExtra(Intent.EXTRA_TEXT, content);
            emailIntent.setType("text/plain");
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.share_title)));
        } catch (Exception e) {
            Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
        }
    }


    private void unfollowChannel(int channelId) {
        // Runs the request on a new thread and delivers results on the main thread, where the
        // toast and the database updates run.
        companiesApi.unFollowChannel(channelId).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread()).subscribe(new MObserver<Response>() {
            @Override
            public void onError(Throwable e) {
                Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(Response response) {

                // On success the local conversation's last message and time are updated and the
                // stored channel gets status -1; a missing conversation or channel is skipped.
                Conversation c = DB.getConversationByReferenceId(ChannelViewActivity.this, Conversation.CATEGORIES.OA, channelId);
                if(c != null) {
                    c.LastMessage = getString(R.string.official_account_unfollow_message);
                    c.TimeStamp = new Date();
                    DB.updateConversation(ChannelViewActivity.this, c);
                }
                Channel channel = DB.getChannelById(ChannelViewActivity.this, channelId);
                if (channel != null) {
                    channel.setStatus(-1);
                    DB.addOrUpdateChannel(ChannelViewActivity.this, channel);
                }
            }
        });
    }


    private BroadcastReceiver channelUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };


    private SwipeRefreshLayout swipeRefreshView;
    private WebViewController webViewController;

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's own history, and leaves the activity only when
        // there is none.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of a file pick for the WebView; a cancel or missing data still passes a null uri
        // to the controller.
        if (requestCode == 1234) {
            Uri uri = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                uri = data.getData();
            }
            webViewController.linkWebViewFile(uri);
        }
    }

    /**
     * Intent extra keys this activity reads; CHANNEL, or CHANNEL_ID, must be present or onCreate
     * finishes.
     */
    public interface KEYS {
        String CHANNEL_ID = "CHANNEL_ID";
        String CHANNEL_NAME = "CHANNEL_NAME";
        String OPEN_NEWS_FEED = "OPEN_NEWS_FEED";
        String CHANNEL = "CHANNEL";
        String SYNC = "SYNC";
    }
}
