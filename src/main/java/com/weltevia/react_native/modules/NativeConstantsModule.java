package com.weltevia.react_native.modules;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.module.annotations.ReactModule;
import com.weltevia.preferences.UserPreferences;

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
        String apiURL = "https://api.acme.example/api/".replace("https://", "").replace("/api/", "");

        constants.put("api_url", apiURL);
        constants.put("web_url", "web.acme.example");

        return constants;
    }
}
