package com.weltevia.blueprints;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.weltevia.BuildConfig;
import com.weltevia.constants.Urls;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.react_native.AppReactPackage;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.xmpp.XmppService;

import java.util.Collections;
import java.util.List;

/**
 * The Application. For a registered user it starts and binds XmppService, and it hands the bound
 * service's chat calls to the screens. As the ReactApplication it hosts the React Native screens
 * (ChannelsListActivity) with the app's native modules.
 */
public class App extends Application implements ReactApplication {
    private XmppService xmppService;
    private boolean bound;

    /**
     * Only the app's package: MainReactPackage's view managers need Fresco, which the build
     * does not ship.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new AppReactPackage());
        }
    };

    private final ServiceConnection xmppConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            xmppService = ((XmppService.XmppBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            xmppService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Urls.init(this);
        startXmppService();
    }

    /**
     * Starts and binds XmppService once the user is registered. BaseActivity calls it on every
     * screen, so the service also comes up right after log-in; later calls do nothing.
     */
    public void startXmppService() {
        if (!bound && new UserPreferences(this).isRegistered()) {
            Intent i = new Intent(this, XmppService.class);
            startService(i);
            bound = bindService(i, xmppConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    /**
     * Null until the binding has connected.
     */
    public XmppService getXmppService() {
        return xmppService;
    }

    /**
     * Sends a one-to-one message and returns the stored row, or null when the send fails (for
     * example a non-numeric recipient, or the service not bound yet).
     */
    public SSMessage sendMessage(String body, String to, int type) {
        try {
            return xmppService.sendMessage(body, to, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Tells the contact that its messages were read. Skipped while unbound; P2PMessagesActivity
     * sends it again on ACTION_XMPP_CONNECTED.
     */
    public void sendReadRequest(String combinedPhoneNumber) {
        if (xmppService != null) {
            xmppService.sendReadReceipt(combinedPhoneNumber);
        }
    }

    /**
     * Tells every contact that this user's profile changed.
     */
    public void notifyProfileUpdate() {
        if (xmppService != null) {
            xmppService.notifyProfileUpdate();
        }
    }

    /**
     * True when the device has a connected network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
