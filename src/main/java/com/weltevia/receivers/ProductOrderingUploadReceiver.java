/*
 * Forwards every broadcast to ProductOrderingUploadService with all of its extras copied, starting
 * the service under a wake lock held until completeWakefulIntent.
 */
package com.weltevia.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.weltevia.services.ProductOrderingUploadService;

public class ProductOrderingUploadReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, ProductOrderingUploadService.class);
        serviceIntent.putExtras(intent);
        startWakefulService(context, serviceIntent);
    }

}
