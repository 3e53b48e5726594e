package com.weltevia;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.weltevia.activities.HomeActivity;
import com.weltevia.fragments.LandingPageFragment;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.AccessApi;
import com.weltevia.network.request.LoginRequest;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.receivers.ContactsSyncStarterReceiver;
import com.weltevia.stubs.chat.ChatAccounts;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;

import static org.robolectric.Shadows.shadowOf;

/** Signs a seed user in, follows links on the landing page and reads another user's chat. */
public abstract class MarketSession extends AppTestCase {

    private XMPPConnection chat;

    @After
    public void closeChat() {
        if (chat != null) {
            chat.disconnect();
        }
    }

    /** Signs in (see signIn), syncs contacts as the login screen then does, and starts home. */
    public HomeActivity home(String phone) {
        signIn(phone);
        app.sendBroadcast(new Intent(app, ContactsSyncStarterReceiver.class));
        runStartedServices();
        HomeActivity home = (HomeActivity) Launcher.launch();
        await("home", () -> landing(home) != null);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the landing page's storage permission request, left unanswered
        }
        return home;
    }

    /** A chat connection of another seed user; its collector gets messages sent to that user. */
    protected PacketCollector inbox(String phone) throws XMPPException {
        LoginRequest login = new LoginRequest();
        login.setPhoneNumber(phone);
        login.setPassword("password");
        LoginData data = new RequestHelper(app).getBuilder().create(AccessApi.class).login(login)
                .toBlocking().first().getData();
        ConnectionConfiguration config = new ConnectionConfiguration(ChatAccounts.HOST, 5222, "chat.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        chat = new XMPPConnection(config);
        chat.connect();
        PacketCollector inbox = chat.createPacketCollector(new PacketTypeFilter(Message.class));
        chat.login(String.valueOf(data.getUser().Id), data.getPassword(), "test");
        return inbox;
    }

    protected static LandingPageFragment landing(HomeActivity home) {
        return (LandingPageFragment) home.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
    }

    /** Follows a link on the landing page's web view, as a tap on it would. */
    protected static void tapLink(HomeActivity home, String url) {
        WebView web = landing(home).getView().findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        await("the link", () -> true);
    }

    /** Hands the result that child set back to the screen that started it. */
    protected static void returnResult(Activity child, Activity parent) {
        Intent started = child.getIntent();
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        await("the result", () -> true);
    }
}
