/*
 * On any broadcast, starts ContactsUpdateService under a wake lock; no extras are copied, so the
 * service gets a bare intent from this receiver.
 */
package com.weltevia.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.weltevia.services.ContactsUpdateService;

public class ContactsUpdaterCheckerReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, ContactsUpdateService.class);
        startWakefulService(context, serviceIntent);
    }

}
