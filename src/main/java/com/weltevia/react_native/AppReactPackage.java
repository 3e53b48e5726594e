/*
 * Hands the React Native bridge two native modules, each built on the context the bridge passes
 * in, and no view managers.
 */
package com.weltevia.react_native;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.weltevia.react_native.modules.ActivityStarterModule;
import com.weltevia.react_native.modules.NativeConstantsModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's native modules with the React Native bridge.
 */
public class AppReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The explicit type argument makes this fixed-size list a List of NativeModule rather than
        // a list of the two concrete classes.
        return Arrays.<NativeModule>asList(new ActivityStarterModule(reactContext),
                new NativeConstantsModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
