/*
 * Forwards every broadcast it receives to AnalyticsLogService, copying all extras across and
 * starting the service under a wake lock that lasts until completeWakefulIntent is called for it.
 */
package com.weltevia.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.weltevia.services.AnalyticsLogService;

public class AnalyticsStarterReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, AnalyticsLogService.class);
        serviceIntent.putExtras(intent);
        startWakefulService(context, serviceIntent);
    }
}
