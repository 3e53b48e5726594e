package com.weltevia.blueprints;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.weltevia.receivers.AnalyticsStarterReceiver;
import com.weltevia.services.AnalyticsLogService;

/**
 * Base of the signed-in screens. It holds the App, brings up the chat service, logs page views
 * and wraps runtime permissions.
 */
public class BaseActivity extends AppCompatActivity {
    protected App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        app.startXmppService();
    }

    /**
     * Sends the page name to AnalyticsStarterReceiver, which logs it through AnalyticsLogService.
     */
    public void logPage(String page) {
        Intent i = new Intent(this, AnalyticsStarterReceiver.class);
        i.putExtra(AnalyticsLogService.KEYS.PAGE, page);
        sendBroadcast(i);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPermission(String permission) {
        // Before Android M, permissions are granted at install, so this always reports granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing below M, where hasPermission already returns true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissionsSafely(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(permissions, requestCode);
    }
}
