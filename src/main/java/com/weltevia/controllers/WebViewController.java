package com.weltevia.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltevia.activities.ChannelViewActivity;
import com.weltevia.activities.CreditsActivity;
import com.weltevia.activities.DataGateActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.utilities.FileSystemManager;
import com.weltevia.utilities.LogUtil;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewController extends WebViewClient {

    public static final int REQUEST_PERMISSION_FROM_WEB_VIEW_CODE = 222;
    /**
     * Set only by goBack, so the activity's back handling can tell a page-initiated back from a
     * device one.
     */
    private boolean backInitiatedByWebview = false;
    private final BaseActivity context;
    private final WebView webView;
    private final View progressView;
    private final View errorView;
    /**
     * Once set by an error callback, this keeps the WebView hidden when the page finishes. Only
     * refresh clears it.
     */
    private boolean hasError;
    /**
     * Created on the first download that is actually enqueued; downloadCompleted depends on it.
     */
    private DownloadManager dm;
    /**
     * ID of the most recent download job. Each new download overwrites it, so only the latest job
     * is checked on completion.
     */
    private long enqueue;
    private File file;
    private WebViewChromeClient chromeClient;
    /**
     * Stays null until refresh supplies a layout; every callback checks it before stopping the
     * spinner.
     */
    private SwipeRefreshLayout swipeRefreshView;

    public WebViewController(BaseActivity context, WebView webView, View progressView, View errorView) {
        this.context = context;
        this.webView = webView;
        this.progressView = progressView;
        this.errorView = errorView;
        // The WebView stays hidden behind the progress view until the first page finishes.
        prepareLoading();
    }

    private void prepareLoading() {
        webView.setVisibility(View.GONE);
        if (null != progressView) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Links with this prefix are handed to the activity's handleSSUrl, chosen by its concrete
        // type. Any other activity type drops the link.
        if (url != null && url.startsWith("kenko://")) {
            if (context instanceof HomeActivity) {
                ((HomeActivity) context).handleSSUrl(url);
            } else if (context instanceof ChannelViewActivity) {
                ((ChannelViewActivity) context).handleSSUrl(url);
            } else if (context instanceof CreditsActivity) {
                ((CreditsActivity) context).handleSSUrl(url);
            } else if (context instanceof DataGateActivity) {
                ((DataGateActivity) context).handleSSUrl(url);
            }
        } else {
            // Other URLs load in this same WebView. Returning true stops the WebView from loading
            // on its own, so loadUrl here is the only load.
            view.loadUrl(url);
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // If an error was reported, the error view stays in front instead of the page.
        if (!hasError) {
            webView.setVisibility(View.VISIBLE);
        }
        if (null != progressView) {
            progressView.setVisibility(View.GONE);
        }
        if (swipeRefreshView != null) {
            swipeRefreshView.setRefreshing(false);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // hasError is set only when an error view exists. Without one, the WebView is not hidden
        // and onPageFinished shows it again.
        if (null != errorView) {
            hasError = true;
            errorView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
        if (swipeRefreshView != null) {
            swipeRefreshView.setRefreshing(false);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (null != errorView) {
            hasError = true;
            errorView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
        if (swipeRefreshView != null) {
            swipeRefreshView.setRefreshing(false);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWithUrl(String url) {
        // The client is attached before loadUrl so the first page's finish and error callbacks
        // reach this class.
        webView.setWebViewClient(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.loadUrl(url);
        webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Both storage permissions are required; below Marshmallow hasPermission always
            // returns true.
            boolean hasPermission = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasPermission) {
                LogUtil.log("Download started");
                // The name is guessed from the URL, Content-Disposition and MIME type. A file
                // already saved under that name opens directly, and no download starts.
                file = new File(FileSystemManager.getQuotesDirectoryPath(), URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype));
                if (file.exists()) {
                    FileSystemManager.openPdfFile(file, context);
                } else {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                    request.setMimeType(mimetype);
                    // The request sends the WebView's cookies and user agent, so the server sees
                    // the same session the page used.
                    String cookies = CookieManager.getInstance().getCookie(downloadUrl);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    request.setTitle(URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The job writes straight to the path that downloadCompleted opens later.
                    request.setDestinationUri(Uri.fromFile(file));
                    if (dm == null) {
                        dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    }
                    enqueue = dm.enqueue(request);
                }
            } else {
                // Without the permissions, nothing is downloaded in this call; only the permission
                // request is made, with REQUEST_PERMISSION_FROM_WEB_VIEW_CODE.
                String permissionList[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                context.requestPermissionsSafely(permissionList, REQUEST_PERMISSION_FROM_WEB_VIEW_CODE);
            }
        });

        // Until this runs, chromeClient is null and linkWebViewFile ignores picked files.
        chromeClient = new WebViewChromeClient(context);
        webView.setWebChromeClient(chromeClient);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPermission(String permission) {
        // Runtime permissions exist only from Marshmallow, so earlier versions count as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The job is looked up by the stored enqueue ID, not by the intent's ID, and the file opens
     * only when its status is STATUS_SUCCESSFUL. If no download was ever enqueued, dm is null; the
     * exception is caught and the call does nothing.
     */
    public void downloadCompleted(Intent intent) {
        try {
            intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(enqueue);
            Cursor c = dm.query(q);
            try {
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        FileSystemManager.openPdfFile(file, context);
                    }
                }
            } finally {
                // The cursor is closed even when reading the status throws.
                c.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The layout is kept so the finish and error callbacks can stop its refresh spinner. An earlier
     * error is cleared, so a reload that succeeds shows the page.
     */
    public void refresh(SwipeRefreshLayout refreshLayout) {
        this.swipeRefreshView = refreshLayout;
        hasError = false;
        if (null != errorView) {
            errorView.setVisibility(View.GONE);
        }
        // The WebView stays hidden behind the progress view again until onPageFinished.
        prepareLoading();
        webView.reload();
    }

    public void linkWebViewFile(Uri uri) {
        if (chromeClient != null) {
            chromeClient.linkWebViewFile(uri);
        }
    }

    public void notifyBackPressed() {
        // Runs a function that the loaded page is expected to define, so the page can decide how
        // back is handled.
        webView.loadUrl("javascript:onAndroidBackPressed()");
    }

    public boolean isBackInitiatedByWebview() {
        return backInitiatedByWebview;
    }

    public void setBackInitiatedByWebview(boolean backInitiatedByWebview) {
        this.backInitiatedByWebview = backInitiatedByWebview;
    }

    @JavascriptInterface
    public void goBack() {
        context.runOnUiThread(() -> {
            setBackInitiatedByWebview(true);
            context.onBackPressed();
        });
    }
}
