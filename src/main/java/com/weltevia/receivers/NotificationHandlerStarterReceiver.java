/*
 * Receives the PUSH broadcast from BaiduPushReceiver, or from any other sender, and starts
 * NotificationHandlerService under a wake lock with all extras, including the PushMessage, copied.
 */
package com.weltevia.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.weltevia.services.NotificationHandlerService;

public class NotificationHandlerStarterReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, NotificationHandlerService.class);
        serviceIntent.putExtras(intent);
        startWakefulService(context, serviceIntent);
    }

}
