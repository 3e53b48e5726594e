/*
 * Starts DraftsDownloadService for every received broadcast, copying all extras from the incoming
 * intent and holding a wake lock so the device stays awake meanwhile.
 */
package com.weltevia.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.weltevia.services.DraftsDownloadService;

public class DraftsDownloadStarterReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, DraftsDownloadService.class);
        serviceIntent.putExtras(intent);
        startWakefulService(context, serviceIntent);
    }

}
