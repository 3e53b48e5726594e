/*
 * Checks the React Native side of the app. The official-channels entry on the chats page must
 * start ChannelsListActivity, which is a ReactActivity, and the app's ReactNativeHost must supply
 * the ActivityStarter and NativeConstants modules. Those module methods are then called directly
 * on a ReactApplicationContext built over the test application. Each started intent is read from
 * the application's shadow and built into a real activity so its screen can be checked. Constants
 * are checked both with a saved developer host and with an empty one.
 */
package com.weltevia.react_native;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.weltevia.AppTestCase;
import com.weltevia.ChannelsSupport;
import com.weltevia.Launcher;
import com.weltevia.R;
import com.weltevia.activities.ChannelViewActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.P2PMessagesActivity;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.ProfileSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.react_native.activities.ChannelsListActivity;
import com.weltevia.react_native.modules.ActivityStarterModule;
import com.weltevia.react_native.modules.NativeConstantsModule;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.weltevia.ChannelsSupport.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReactNativeModulesTest extends AppTestCase {

    @Test
    public void officialChannelsOpenTheReactScreenWhoseModulesOpenAChannel() throws Exception {
        session("+6591000601");
        HomeActivity home = (HomeActivity) Launcher.launch();
        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        // The always-true wait gives queued main-thread work, such as the fragment transaction,
        // one pass before the fragment is looked up by its tag.
        await("chats page", () -> true);
        Fragment chats = home.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
        chats.getView().findViewById(R.id.tvOfficialChannels).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ChannelsListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(ReactActivity.class.isAssignableFrom(ChannelsListActivity.class));

        // the bridge builds the modules from the packages of the app's ReactNativeHost
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        // getPackages is a protected method of ReactNativeHost, so it is reached by reflection;
        // invoking the declared method still dispatches to the app's own override.
        Method packages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        packages.setAccessible(true);
        ReactApplicationContext context = new ReactApplicationContext(app);
        List<String> names = new ArrayList<>();
        for (Object p : (List<?>) packages.invoke(host)) {
            for (NativeModule m : ((ReactPackage) p).createNativeModules(context)) names.add(m.getName());
        }
        assertTrue(names.contains("ActivityStarter") && names.contains("NativeConstants"));

        // The intent is read from the application's shadow because the module's context wraps the
        // application, not an activity.
        new ActivityStarterModule(context).openChannelViewActivity(112, "Traders");
        Intent channel = shadowOf(app).getNextStartedActivity();
        assertEquals(ChannelViewActivity.class.getName(), channel.getComponent().getClassName());
        ChannelViewActivity page = Robolectric.buildActivity(ChannelViewActivity.class, channel).setup().get();
        assertEquals("Traders", page.getSupportActionBar().getTitle());
        // The web view must load the page of channel 112 with the saved token as its query
        // parameter.
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.contains("/channels/112?token=" + new UserPreferences(app).getToken()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void constantsComeFromTheTokenAndTheConfiguredHosts() {
        UserPreferences pm = new UserPreferences(app);
        pm.setToken("tok-1");
        pm.setBASE_URL("https://api.dev.example/api/");
        ReactApplicationContext context = new ReactApplicationContext(app);
        // A raw Map array lets one loop check both modules, which is why unchecked warnings are
        // suppressed.
        for (Map<String, Object> c : new Map[]{new ActivityStarterModule(context).getConstants(),
                new NativeConstantsModule(context).getConstants()}) {
            assertEquals("tok-1", c.get("token"));
            assertEquals("api.dev.example", c.get("api_url"));
            assertEquals("api.dev.example", c.get("web_url"));
        }
        // no developer host saved: the build's hosts
        pm.setBASE_URL("");
        Map<String, Object> c = new NativeConstantsModule(context).getConstants();
        // With an empty base URL both constants fall back to hosts fixed in the build, and the API
        // and web hosts then differ.
        assertEquals("api.tradehub.example", c.get("api_url"));
        assertEquals("web-portal.tradehub.example", c.get("web_url"));
    }

    @Test
    public void emptyChannelSearchAsksTheAdminInAChat() throws Exception {
        // The listener is registered before the session starts so the connected broadcast cannot
        // be missed.
        List<Intent> connected = ChannelsSupport.listen("com.weltevia.ACTION_XMPP_CONNECTED");
        session("+6591000602");
        // Syncing the profile of user 2 puts into the database the contact that the wait below
        // checks for.
        app.sendBroadcast(new Intent(app, ProfileSyncStarterReceiver.class).putExtra("uid", "2"));
        Launcher.launch();
        await("chat and the admin contact", () -> !connected.isEmpty() && DB.getContactById(app, 2) != null);
        // A second XMPP connection logs in as the admin number and collects the chat messages the
        // app sends it.
        XMPPConnection admin = ChannelsSupport.connect("+6500000000");
        PacketCollector inbox = admin.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        try {
            // An empty search routes through HomeActivity with the admin-message action; that
            // screen then opens P2PMessagesActivity and sends the search term to the admin.
            new ActivityStarterModule(new ReactApplicationContext(app)).openChatWithSearchName("zinc");
            Intent home = shadowOf(app).getNextStartedActivity();
            assertEquals("com.weltevia.ACTION_APP_NAVIGATION_REACT_ADMIN_MSG", home.getAction());
            HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
            await("the admin chat", () -> shadowOf(screen).peekNextStartedActivity() != null);
            assertEquals(P2PMessagesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            // nextResult waits up to ten seconds and returns null on timeout, so a missing message
            // fails the assertion with a null text.
            Message asked = (Message) inbox.nextResult(10000);
            String body = asked == null ? null : asked.getBody();
            assertTrue(body, body != null && body.contains("zinc") && body.contains("FUZZY_CHANNEL_SEARCH_EMPTY"));
        } finally {
            admin.disconnect();
        }
    }
}
