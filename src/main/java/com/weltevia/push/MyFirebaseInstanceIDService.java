/*
 * When Firebase issues a new instance token, stores it through DevicePreferences and resets the
 * push-registered flag in UserPreferences, so that flag reads false for the new token until
 * something marks it registered again.
 */
package com.weltevia.push;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.weltevia.preferences.DevicePreferences;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.utilities.LogUtil;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        LogUtil.log("FCM : Refreshed token received");
        Log.d("Acme FCM : ", "Token refreshed");
        saveFcmToken(refreshedToken);
    }

    private void saveFcmToken(String token) {
        DevicePreferences pref = new DevicePreferences(this);
        pref.setFcmId(token);
        // Reset after the new token is saved; a token registered earlier no longer matches.
        new UserPreferences(this).markPushIdRegistered(false);
    }
}
