/*
 * React Native module that JavaScript sees as "ActivityStarter". Through getConstants() it passes
 * JavaScript the stored auth token and the hosts of the API and web URLs from DeveloperControl.
 * Its bridge methods start native activities from the held React application context. It can be
 * used once the preferences and DeveloperControl return usable URLs.
 */
package com.weltevia.react_native.modules;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.weltevia.R;
import com.weltevia.activities.ChannelViewActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.utilities.DeveloperControl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

@ReactModule(name = "ActivityStarter")
public class ActivityStarterModule extends ReactContextBaseJavaModule {

    private Context context = null;


    public ActivityStarterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return "ActivityStarter";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Null when no token is stored, and the map passes that value through as is.
        constants.put("token", new UserPreferences(context).getToken());

        try {
            // java.net.URI throws on a malformed base URL; in that case the trace is printed and
            // "api_url" is left out of the map completely.
            URI uri = new URI(DeveloperControl.getBaseUrl(context));
            String apiURL = uri.getHost();
            constants.put("api_url", apiURL);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Uri.parse does not throw, so "web_url" is always put, possibly with a null host.
        constants.put("web_url", Uri.parse(DeveloperControl.getWebUrl(context)).getHost());

        return constants;
    }


    @ReactMethod
    public void handleURL(String url) {
        // No-op.
    }


    @ReactMethod
    public void openChannelViewActivity(int channelId, String channelName) {
        Intent i = new Intent(context, ChannelViewActivity.class);
        i.putExtra("CHANNEL_ID", channelId);
        i.putExtra("CHANNEL_NAME", channelName);
        // The context is not an Activity, so Android needs FLAG_ACTIVITY_NEW_TASK to start an
        // activity from it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @ReactMethod
    public void openChatWithSearchName(String searchKey) {
        Intent i = new Intent(context, HomeActivity.class);
        i.setAction("com.weltevia.ACTION_APP_NAVIGATION_REACT_ADMIN_MSG");
        // String.replace swaps every "%" in the resource text for the search key, for example "no
        // match for %" with "abc" becomes "no match for abc".
        i.putExtra("MESSAGE", context.getString(R.string.fuzzy_match_channel_search_empty).replace("%", searchKey));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
