// Stand-in for the Baidu Cloud Push SDK's PushManager (com.baidu.android.pushservice), which no
// public registry serves. Only startWork, as the app calls it.
package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Push-service entry point. With no push service behind it, starting work connects to nothing and
 * the app's receiver is never bound.
 */
public class PushManager {

    /** Would bind this device to the push service for apiKey; the stand-in does nothing. */
    public static void startWork(Context context, int loginType, String apiKey) {
    }
}
