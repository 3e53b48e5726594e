/*
 * Checks what the landing page's search links open, depending on the product flavour in
 * DeveloperControl and on the user's broker status. The tests run on MarketSession and use its
 * home, tapLink and inbox helpers; traderHome also stores a trade product. The flavour is a static
 * field changed mid-test, so restoreFlavour sets it back after each test. The last test follows a
 * non-broker's broker request through the confirmation dialog to the admin chat, and matches the
 * message at the admin's inbox by packet id.
 */
package com.weltevia.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.google.gson.Gson;
import com.weltevia.MarketSession;
import com.weltevia.ChatUsers;
import com.weltevia.R;
import com.weltevia.activities.BuyerSpecificationActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.MarketBrokerActivity;
import com.weltevia.activities.MarketBuyActivity;
import com.weltevia.activities.MarketSellActivity;
import com.weltevia.activities.P2PMessagesActivity;
import com.weltevia.activities.SellerSpecificationActivity;
import com.weltevia.network.response_models.TradeProductResponse;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.utilities.DeveloperControl;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LandingSearchTest extends MarketSession {

    @After
    public void restoreFlavour() {
        // Static state shared by all tests; without the reset, "tradehub" set in one test would
        // carry into the next.
        DeveloperControl.product = "kenko";
    }

    /** A signed-in trader who has a trade product, so searches open their screens. */
    public static HomeActivity traderHome(MarketSession test, String phone) {
        HomeActivity home = test.home(phone);
        // Gson reads the single-quoted JSON leniently into one product named Copper with no trade
        // roles.
        new UserPreferences(home).setTradeProducts(Collections.singletonList(
                new Gson().fromJson("{'product_name':'Copper','trade_roles':[]}", TradeProductResponse.class)));
        return home;
    }

    public static Intent started(HomeActivity home, Class<?> type) {
        // Does not wait, so the start must already be queued when this is called.
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void searchLinksOpenTheFormsOrMarketScreensByProduct() {
        HomeActivity home = traderHome(this, "+6500000000");
        tapLink(home, "kenko://sell/Copper");
        assertEquals("Copper", started(home, BuyerSpecificationActivity.class).getStringExtra("SEARCHED_KEY"));
        tapLink(home, "kenko://buy/Copper%20cathode");
        Intent buy = started(home, SellerSpecificationActivity.class);
        assertEquals("Copper cathode", buy.getStringExtra("SEARCHED_KEY"));
        // In this flavour the buy form also gets TO_COMPANY set to "weltevia".
        assertEquals("weltevia", buy.getStringExtra("TO_COMPANY"));

        tapLink(home, "kenko://trade-form/113/Copper");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button has led to the seller form, which carries channel 113.
        await("the form", () -> true);
        assertEquals(113, started(home, SellerSpecificationActivity.class).getIntExtra("EXTRA_KEY_CHANNEL_ID", 0));

        // With the "tradehub" flavour the same links open the market screens, and the key moves to
        // SEARCH_KEY instead of SEARCHED_KEY.
        DeveloperControl.product = "tradehub";
        tapLink(home, "kenko://sell/Copper");
        assertEquals("Copper", started(home, MarketSellActivity.class).getStringExtra("SEARCH_KEY"));
        tapLink(home, "kenko://buy/Copper");
        assertEquals("Copper", started(home, MarketBuyActivity.class).getStringExtra("SEARCH_KEY"));
    }

    @Test
    public void brokerOpensOpportunitiesAfterTheServerSaysSo() {
        // No trade product is stored here; the broker screen opens only after the server's reply,
        // which also saves the broker flag locally.
        HomeActivity home = home("+15550100000");
        tapLink(home, "kenko://broker/Copper");
        await("the broker list", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("Copper", started(home, MarketBrokerActivity.class).getStringExtra("SEARCH_KEY"));
        assertTrue(new UserPreferences(app).isBroker());
    }

    @Test
    public void nonBrokerRequestGoesToTheAdmin() throws Exception {
        // Inbox for the admin number, polled below until the request arrives.
        PacketCollector admin = inbox("+6590000000");
        // Collects connection broadcasts; the link is tapped only after the admin contact is
        // stored and a connection broadcast has arrived.
        java.util.List<Intent> connected = ChatUsers.listen(app, "com.weltevia.ACTION_XMPP_CONNECTED");
        HomeActivity home = home("+6500000000");
        await("the admin contact and the chat connection", () -> DB.getContactByPhoneNumber(app, "+6590000000") != null
                && !connected.isEmpty());
        tapLink(home, "kenko://broker/Copper");
        await("the broker popup", () -> "Register for broker".equals(ShadowToast.getTextOfLatestToast()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast shows the popup step was reached; the positive button then opens the admin
        // chat.
        await("the admin chat", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent chat = started(home, P2PMessagesActivity.class);
        assertEquals(backend().userId("+6590000000"), ((User) chat.getSerializableExtra("CONTACT")).Id);
        int adminId = backend().userId("+6590000000");
        List<SSMessage> sent = DB.getP2PMessages(app, String.valueOf(adminId), 10L);
        // The last stored message to the admin is taken as the request just sent.
        SSMessage request = sent.get(sent.size() - 1);
        Message[] received = new Message[1];
        // Polls the collector and keeps only the message whose packet id matches the stored one;
        // other packets are dropped.
        await("the request at the admin", () -> {
            Message m = (Message) admin.pollResult();
            if (m != null && request.PacketId.equals(m.getPacketID())) received[0] = m;
            return received[0] != null;
        });
        // The body must contain the brokerage request string resource.
        assertTrue(received[0].getBody(), received[0].getBody().contains(home.getString(R.string.fuzzy_match_brokerage_request)));
    }
}
