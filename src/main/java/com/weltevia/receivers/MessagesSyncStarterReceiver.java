/*
 * Starts MessagesSyncService under a wake lock, copying only the min_timestamp and max_timestamp
 * long extras. Other extras are dropped, and a missing timestamp is forwarded as 0 rather than
 * omitted.
 */
package com.weltevia.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.weltevia.services.MessagesSyncService;

public class MessagesSyncStarterReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, MessagesSyncService.class);
        serviceIntent.putExtra("min_timestamp", intent.getLongExtra("min_timestamp", 0));
        serviceIntent.putExtra("max_timestamp", intent.getLongExtra("max_timestamp", 0));
        startWakefulService(context, serviceIntent);
    }

}
