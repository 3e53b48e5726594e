/*
 * Forwards each broadcast to FileDownloadService with all extras copied, so whatever the sender
 * put in the intent reaches the service, which starts under a wake lock.
 */
package com.weltevia.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.weltevia.services.FileDownloadService;

public class FileDownloadStarterReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent fileIntent = new Intent(context, FileDownloadService.class);
        fileIntent.putExtras(intent);
        startWakefulService(context, fileIntent);
    }
}
