/*
 * React Native module that JavaScript sees as "NativeConstants" and that only supplies constants:
 * the stored auth token and the hosts of the API and web URLs. It gives the same values as
 * ActivityStarter's constants but has no bridge methods.
 */
package com.weltevia.react_native.modules;

import android.content.Context;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.module.annotations.ReactModule;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.utilities.DeveloperControl;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

@ReactModule(name = "NativeConstants")
public class NativeConstantsModule extends ReactContextBaseJavaModule {

    private Context context = null;


    public NativeConstantsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return "NativeConstants";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("token", new UserPreferences(context).getToken());
        // Uri.parse never throws, so "api_url" is always present, but it holds null when no host
        // can be read from the URL, whereas ActivityStarter drops the key on a URISyntaxException.
        String apiURL = Uri.parse(DeveloperControl.getBaseUrl(context)).getHost();

        constants.put("api_url", apiURL);
        constants.put("web_url", Uri.parse(DeveloperControl.getWebUrl(context)).getHost());

        return constants;
    }
}
