/*
 * Hands every received broadcast to ContactsSyncService, copying all extras onto the service
 * intent and starting it while a wake lock keeps the device awake.
 */
package com.weltevia.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.weltevia.services.ContactsSyncService;

public class ContactsSyncStarterReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, ContactsSyncService.class);
        serviceIntent.putExtras(intent);
        startWakefulService(context, serviceIntent);
    }

}
