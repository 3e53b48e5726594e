package com.weltevia.react_native.activities;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

/**
 * Lists channels in the React Native screen "ChannelsList". The intent's extras (CHANNEL_TYPE)
 * are handed to it as launch options.
 */
public class ChannelsListActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "ChannelsList";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected Bundle getLaunchOptions() {
                return getIntent().getExtras();
            }
        };
    }
}
