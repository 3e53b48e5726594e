package com.weltevia.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.controllers.WebViewChromeClient;
import com.weltevia.controllers.WebViewController;

/**
 * Shows a web page through WebViewController: the URL and action bar title come from the extras
 * "URL" and "TITLE". The fixed pages (credits, site, terms) extend it and supply their own.
 */
public class WebViewActivity extends BaseActivity {

    private WebView webview;
    private WebViewController webViewController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getPageTitle());
        }
        webview = (WebView) findViewById(R.id.webView);
        Glide.with(this).load(R.drawable.loading_anim).fitCenter().into((ImageView) findViewById(R.id.ivLoadingImage));
        webViewController = new WebViewController(this, webview, findViewById(R.id.wrapperLoading), findViewById(R.id.wrapperError));
        webViewController.initWithUrl(getUrl());
    }

    protected String getPageTitle() {
        return getIntent().getStringExtra("TITLE");
    }

    protected String getUrl() {
        return getIntent().getStringExtra("URL");
    }

    /**
     * Opens a "kenko://" link of a page in HomeActivity, which handles app navigation, and closes
     * the page. Used by the pages whose links WebViewController passes on (credits, data gate).
     */
    static void openInHome(Activity page, String url) {
        Intent i = new Intent(page, HomeActivity.class);
        i.setAction("com.weltevia.ACTION_APP_NAVIGATION_WEBVIEW");
        i.putExtra("com.weltevia.ACTION_APP_NAVIGATION_WEBVIEW_URL", url);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        page.startActivity(i);
        page.finish();
    }

    /**
     * Lets the controller open a file it downloaded for the page.
     */
    private final BroadcastReceiver downloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            webViewController.downloadCompleted(intent);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(downloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(downloadComplete);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick is passed on as null, so the page's file input is released.
        if (requestCode == WebViewChromeClient.KEYS.FILECHOOSER_RESULT) {
            Uri uri = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                uri = data.getData();
            }
            webViewController.linkWebViewFile(uri);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page's history before leaving.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
