/*
 * Bridges a web page's file-input request to the system file picker. onShowFileChooser launches a
 * GET_CONTENT chooser through the owning activity with request code KEYS.FILECHOOSER_RESULT and
 * stores the WebView's callback. The activity's pick is later passed to linkWebViewFile, which
 * hands it back to the page. The stored callback is the only state shared between those two steps.
 */
package com.weltevia.controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.weltevia.blueprints.BaseActivity;
import com.weltevia.utilities.LogUtil;

public class WebViewChromeClient extends WebChromeClient {

    public interface KEYS{
         int FILECHOOSER_RESULT = 1234;
    }

    private final BaseActivity context;

    private ValueCallback<Uri[]> filePathCallback;

    /**
     * On KitKat and later the chooser is narrowed to these types; the intent itself asks for any
     * type.
     */
    final String[] ACCEPTED_MIME_TYPES = {"application/pdf", "image/*"};

    public WebViewChromeClient(BaseActivity context) {
        LogUtil.log("Chrome Client Created");
        this.context = context;
    }


    /**
     * A null result becomes an empty array, so the page gets an empty selection. When no chooser
     * has been shown, the callback is null and nothing is delivered.
     */
    public void linkWebViewFile(Uri result) {
        Uri[] uris;
        if(result != null) {
            uris = new Uri[]{result};
        } else {
            uris = new Uri[]{};
        }
        if (filePathCallback != null) {
            LogUtil.log("Setting Value : " + result);
            filePathCallback.onReceiveValue(uris);
        }
    }

    public void openFileChooser(String acceptType) {
        LogUtil.log("Opening file chooser 1 : " + acceptType);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, ACCEPTED_MIME_TYPES);
        }
        // Create and show the chooser
        context.startActivityForResult(Intent.createChooser(intent, "Select File"), KEYS.FILECHOOSER_RESULT);
    }

    public void openFileChooser() {
        LogUtil.log("Opening file chooser 2");
        // The empty acceptType only reaches the log; the filter comes from ACCEPTED_MIME_TYPES.
        openFileChooser("");
    }

    public void openFileChooser(String acceptType, String capture) {
        LogUtil.log("Opening file chooser 3");
        openFileChooser(acceptType);
    }

    /**
     * Returning true tells the WebView that the app will answer through filePathCallback.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        LogUtil.log("File Chooser Shown");
        openFileChooser();
        this.filePathCallback = filePathCallback;
        return true;
    }
}
