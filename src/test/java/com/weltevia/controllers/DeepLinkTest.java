/*
 * Drives the app's in-page link handling by handing kenko links to a screen's web view client.
 * Each test then checks which activity starts, its extras, which dialog or chooser appears, and
 * what the backend and local database record. The static helpers follow, started, shared and
 * dialog read Robolectric shadows and are shared by the tests. broker signs in a fixed number with
 * rice stored as a trade product before any market link is followed. Follow state changes either
 * through the API or through a direct POST to the backend's web form.
 */
package com.weltevia.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;

import com.weltevia.AppTestCase;
import com.weltevia.R;
import com.weltevia.activities.BuyerSpecificationActivity;
import com.weltevia.activities.ChannelMessagesActivity;
import com.weltevia.activities.ChannelViewActivity;
import com.weltevia.activities.CreditsActivity;
import com.weltevia.activities.DataGateActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.MarketBrokerActivity;
import com.weltevia.activities.OfficialChannelsActivity;
import com.weltevia.activities.SellerSpecificationActivity;
import com.weltevia.fragments.ChatsFragment;
import com.weltevia.fragments.ContactsFragment;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.CompaniesApi;
import com.weltevia.network.response_models.TradeProductResponse;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.react_native.activities.ChannelsListActivity;
import com.weltevia.storage.DB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeepLinkTest extends AppTestCase {

    /**
     * Phone number used both to sign in and to look up the user's id on the backend.
     */
    private static final String BROKER = "+15550100000";

    /** The page in the activity's web view follows a link. */
    static void follow(Activity page, String url) {
        // Waits for the web view to exist; the view is then looked up again, since the lambda's
        // result is only a boolean.
        await("the web page", () -> page.findViewById(R.id.webView) != null);
        WebView web = page.findViewById(R.id.webView);
        // Calls the client's override hook directly, as a tap on a link in the page would, without
        // loading anything.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        await("the link", () -> true);
    }

    static Intent started(Activity from, Class<?> type) {
        // Waits until some start is queued, then consumes it and checks its class; a different
        // start queued first fails the assertion rather than being skipped.
        await(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The text the page offered to share through the chooser it opened. */
    static String shared(Activity from) {
        // Consumes the next started activity without waiting, so it must follow the share link
        // with no other start pending.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT; the text is read from that
        // inner intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    static AlertDialog dialog() {
        // Newest dialog shown anywhere in the test, cast to the support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The user trades rice, so the market forms open without the product onboarding. */
    private void tradesRice() {
        TradeProductResponse rice = new TradeProductResponse();
        rice.setProductName("rice");
        new UserPreferences(app).setTradeProducts(Collections.singletonList(rice));
    }

    private HomeActivity broker() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        HomeActivity home = signedInHome(BROKER);
        tradesRice();
        return home;
    }

    /** Follows the channel through its web page's form, as the user would. */
    private void followOnWeb(int channel) throws Exception {
        // Built from the backend's loopback port and the stored token; the channel number goes
        // into the path as is.
        String url = "http://127.0.0.1:" + backend().port() + "/channels/" + channel + "/follow?token="
                + new UserPreferences(app).getToken();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        // Redirects are not followed so the 303 the form answers with can itself be checked.
        c.setInstanceFollowRedirects(false);
        assertEquals(303, c.getResponseCode());
    }

    private static Fragment current(HomeActivity home) {
        // The home screen keeps its shown page under this tag; the lookup gives null if none has
        // been added.
        return home.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
    }

    @Test
    public void homePageLinksOpenTheMarketScreens() {
        HomeActivity home = broker();
        // The encoded space reaches SEARCHED_KEY decoded, as "rice bran".
        follow(home, "kenko://buy/rice%20bran");
        assertEquals("rice bran", started(home, SellerSpecificationActivity.class).getStringExtra("SEARCHED_KEY"));
        follow(home, "kenko://sell/rice");
        assertEquals("rice", started(home, BuyerSpecificationActivity.class).getStringExtra("SEARCHED_KEY"));
        // the broker flag comes from the server's profile
        follow(home, "kenko://broker/rice");
        started(home, MarketBrokerActivity.class);

        // With both a channel id and a product the link asks first; the positive button opens
        // BuyerSpecification carrying 113 as the channel id.
        follow(home, "kenko://trade-form/113/rice");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent sell = started(home, BuyerSpecificationActivity.class);
        assertEquals(113, sell.getIntExtra("EXTRA_KEY_CHANNEL_ID", 0));

        // without a channel segment the form is not offered
        AlertDialog asked = dialog();
        follow(home, "kenko://trade-form/rice");
        // The same dialog object is still the newest, so no new dialog was shown.
        assertSame(asked, dialog());

        // The share link's text is percent-decoded into the chooser's text.
        follow(home, "kenko://share/Look%20at%20this");
        assertEquals("Look at this", shared(home));
    }

    @Test
    public void channelLinksFollowTheServersFollowState() throws Exception {
        HomeActivity home = broker();
        int me = backend().userId(BROKER);
        // Unfollows channel 114 through the API and blocks on the first result, so the test starts
        // from an unfollowed channel.
        new RequestHelper(app).getBuilder().create(CompaniesApi.class).unFollowChannel(114).toBlocking().first();
        // not followed: the server refuses the channel (403) and its public page opens
        follow(home, "kenko://channels/114");
        assertEquals(114, started(home, OfficialChannelsActivity.class).getIntExtra("CHANNEL_ID", 0));

        // Follows through the web form, outside the app, so the next link must learn the new state
        // from the server.
        followOnWeb(114);
        // back to the home page, which the chats page replaced
        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 0, 0);
        follow(home, "kenko://channels/114");
        started(home, ChannelMessagesActivity.class);
        // The stored channel row reads status 1 after following and -1 after unfollowing.
        assertEquals(1, DB.getChannelById(home, 114).getStatus());

        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 0, 0);
        follow(home, "kenko://channels/unfollow/114");
        // Two separate waits, because the server's follower list and the local row change
        // independently.
        await("the unfollow", () -> !backend().followersOf(114).contains(me));
        await("the stored channel", () -> DB.getChannelById(home, 114).getStatus() == -1);

        follow(home, "kenko://channels/type/2");
        // The type segment arrives as the int CHANNEL_TYPE extra.
        assertEquals(2, started(home, ChannelsListActivity.class).getIntExtra("CHANNEL_TYPE", 0));
        follow(home, "kenko://contacts");
        // The contacts link swaps the page inside Home instead of starting an activity.
        assertTrue(current(home) instanceof ContactsFragment);
    }

    @Test
    public void otherPagesHandTheirLinksToHome() throws Exception {
        broker();
        // Follows 113 first so the unfollow link below has something to undo.
        followOnWeb(113);
        Intent open = new Intent(app, ChannelViewActivity.class).putExtra("CHANNEL_ID", 113);
        ChannelViewActivity channel = Robolectric.buildActivity(ChannelViewActivity.class, open).setup().get();
        follow(channel, "kenko://channels/unfollow/113");
        await("the unfollow", () -> !backend().followersOf(113).contains(backend().userId(BROKER)));
        follow(channel, "kenko://share/News");
        assertEquals("News", shared(channel));
        follow(channel, "kenko://chat");
        // The chat link finishes the channel screen and hands navigation to a Home.
        assertTrue(channel.isFinishing());
        Intent toHome = started(channel, HomeActivity.class);
        // with CLEAR_TOP and no SINGLE_TOP the link makes a new Home, whose onCreate reads it
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, app.getPackageManager().getActivityInfo(toHome.getComponent(), 0).launchMode);
        // Builds that Home from the captured intent, since Robolectric does not start it by
        // itself.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        await("the chats page", () -> current(home) instanceof ChatsFragment);

        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        follow(credits, "kenko://contacts");
        // From Credits the link is passed on unchanged in an extra for Home to act on.
        assertEquals("kenko://contacts", started(credits, HomeActivity.class)
                .getStringExtra("com.weltevia.ACTION_APP_NAVIGATION_WEBVIEW_URL"));

        DataGateActivity gate = Robolectric.buildActivity(DataGateActivity.class).setup().get();
        tradesRice();
        follow(gate, "kenko://trade-form/112/rice");
        // The negative button leads to SellerSpecification here, the other branch from the
        // positive button in the home test.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(112, started(gate, SellerSpecificationActivity.class).getIntExtra("EXTRA_KEY_CHANNEL_ID", 0));
        // Unlike the chat link, the trade form leaves the gate screen open.
        assertFalse(gate.isFinishing());
    }
}
