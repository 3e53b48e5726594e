/*
 * Robolectric tests of the broker list for a product, opened from a link on the home screen. They
 * cover filtering trades by region and position, opening one trade's details, sharing it as an
 * image, and subscribing to chat about it. They also cover an empty list that offers a request for
 * future opportunities, and a reload that replaces the empty notice with rows. Trades are
 * registered on the backend through TradesApi before the list loads, and results are handed back
 * from child to parent activities with returnResult.
 */
package com.weltevia.activities;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weltevia.MarketSession;
import com.weltevia.R;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.TradesApi;
import com.weltevia.preferences.BrokerageListPreferences;
import com.weltevia.storage.models.messages.Channel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MarketBrokerTest extends MarketSession {

    private MarketBrokerActivity brokerList(HomeActivity home, String product) {
        tapLink(home, "kenko://broker/" + product);
        await("the broker list", () -> shadowOf(home).peekNextStartedActivity() != null);
        return next(home, MarketBrokerActivity.class);
    }

    /** Taps the list's Filter button and opens the filter screen with its region rows loaded. */
    private static MarketBrokerageFilterActivity openFilter(MarketBrokerActivity broker) {
        broker.findViewById(R.id.btnFilter).performClick();
        MarketBrokerageFilterActivity filter = next(broker, MarketBrokerageFilterActivity.class);
        // The filter screen reuses the id lvList for its region list; four rows are expected once
        // loaded.
        ListView regions = filter.findViewById(R.id.lvList);
        await("the regions", () -> regions.getAdapter().getCount() == 4);
        return filter;
    }

    /** The companies of the listed trades, in order (the header row left out). */
    private static List<String> companies(ListView list) {
        List<String> names = new ArrayList<>();
        // Row 0 is the heading, so counting starts at 1; passing null as the recycled view builds
        // each row afresh.
        for (int row = 1; row < list.getAdapter().getCount(); row++) {
            View v = list.getAdapter().getView(row, null, list);
            names.add(((TextView) v.findViewById(R.id.tvCompanyName)).getText().toString());
        }
        return names;
    }

    @Test
    public void brokerFiltersTradesThenChatsAboutOne() {
        HomeActivity home = home("+15550100000");
        // Gson's default parsing accepts the single-quoted JSON; this buy trade is registered on
        // channel 113 in region 2.
        JsonObject buy = new Gson().fromJson("{'position':'buy','customer':{'company':'Baltic Wire'},'option':{"
                + "'preference_product':{'name':'Copper'},'trade_term':'CIF','quantity_value':'30','region_ids':[2]}}", JsonObject.class);
        new RequestHelper(app).getBuilder().create(TradesApi.class).registerTrade(113, buy).toBlocking().first();
        MarketBrokerActivity broker = brokerList(home, "Copper");
        ListView trades = broker.findViewById(R.id.lvList);
        await("the trades", () -> companies(trades).containsAll(Arrays.asList("Jiangxi Metals", "Rhein Cable", "Baltic Wire")));

        MarketBrokerageFilterActivity filter = openFilter(broker);
        ListView regions = filter.findViewById(R.id.lvList);
        // Only region row 0 is selected, and Save is refused: a dialog shows and the filter screen
        // stays open.
        regions.performItemClick(null, 0, 0);
        filter.findViewById(R.id.btnSave).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(filter.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        // Rows 2 and 3 are added, and position row 0 is chosen, which is stored as sort value 0.
        regions.performItemClick(null, 2, 2);
        regions.performItemClick(null, 3, 3);
        ((Spinner) filter.findViewById(R.id.spPositions)).setSelection(0);
        filter.findViewById(R.id.btnSave).performClick();
        BrokerageListPreferences pref = new BrokerageListPreferences(app);
        assertEquals(0, pref.getSortBy());
        // The first saved region is Europe, and the list is no longer marked as all selected.
        assertEquals("Europe", pref.getRegions().get(0).getName());
        assertFalse(pref.areAllSelected());

        returnResult(filter, broker);
        // After the filter, Jiangxi Metals is dropped while Rhein Cable stays, and the second
        // region label reads North America.
        await("the filtered trades", () -> !companies(trades).contains("Jiangxi Metals"));
        assertTrue(companies(trades).contains("Rhein Cable"));
        assertEquals("North America", ((TextView) broker.findViewById(R.id.tvFilterCountry2)).getText().toString());
        MarketBrokerageFilterActivity narrower = openFilter(broker);
        ((ListView) narrower.findViewById(R.id.lvList)).performItemClick(null, 3, 3);
        narrower.findViewById(R.id.btnSave).performClick();
        returnResult(narrower, broker);
        assertEquals(View.GONE, broker.findViewById(R.id.tvFilterCountry2).getVisibility());

        // Adding 1 skips the heading row, matching the offset in companies.
        trades.performItemClick(null, 1 + companies(trades).indexOf("Baltic Wire"), 0);
        MarketTradeDetailsActivity details = next(broker, MarketTradeDetailsActivity.class);
        TextView tvCompany = details.findViewById(R.id.tvCompanyName);
        await("the details", () -> tvCompany.getText().length() > 0);
        // A buy trade's position text uses the light-purple colour.
        assertEquals(ContextCompat.getColor(app, R.color.another_another_light_purple),
                ((TextView) details.findViewById(R.id.tvPosition)).getCurrentTextColor());

        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        await("the share sheet", () -> shadowOf(details).peekNextStartedActivity() != null);
        // Share starts a chooser whose EXTRA_INTENT is the real share intent, typed as a PNG
        // image.
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());

        // Chat posts the subscribe text to channel 113 and closes the details; returnResult then
        // passes the result through the list back to home, which opens that channel.
        details.findViewById(R.id.btnChat).performClick();
        await("the subscription", () -> details.isFinishing());
        assertTrue(backend().channelMessages(113).contains(details.getString(R.string.trade_details_subscribe_message)));
        returnResult(details, broker);
        returnResult(broker, home);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChannelMessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(113, (int) ((Channel) chat.getSerializableExtra("CHANNEL")).getId());
    }

    @Test
    public void emptyListOffersFutureOpportunities() {
        HomeActivity home = home("+15550100000");
        // No Nickel trades are registered, so the list shows the error wrapper instead of rows.
        MarketBrokerActivity broker = brokerList(home, "Nickel");
        await("the empty list", () -> broker.findViewById(R.id.wrapperError).getVisibility() == View.VISIBLE);
        // Yes closes the list and posts a message naming the product to channel 112.
        broker.findViewById(R.id.btnYes).performClick();
        assertTrue(broker.isFinishing());
        await("the channel message", () -> backend().channelMessages(112).stream().anyMatch(m -> m.contains("Nickel")));
    }

    @Test
    public void reloadWithTradesHidesTheEmptyNotice() throws Exception {
        HomeActivity home = home("+15550100000");
        MarketBrokerActivity broker = brokerList(home, "Tin");
        View empty = broker.findViewById(R.id.wrapperError);
        await("the empty list", () -> empty.getVisibility() == View.VISIBLE);
        JsonObject sell = new Gson().fromJson("{'position':'sell','customer':{'company':'Tin Works'},'option':{"
                + "'preference_product':{'name':'Tin'},'trade_term':'FOB','quantity_value':'5','region_ids':[1]}}", JsonObject.class);
        // This trade is registered after the empty notice is up, so only a reload can show it.
        new RequestHelper(app).getBuilder().create(TradesApi.class).registerTrade(113, sell).toBlocking().first();
        MarketBrokerageFilterActivity filter = openFilter(broker);
        // Saving the filter unchanged and returning its result makes the list reload.
        filter.findViewById(R.id.btnSave).performClick();
        returnResult(filter, broker);
        await("the new trade", () -> companies(broker.findViewById(R.id.lvList)).contains("Tin Works"));
        assertEquals(View.GONE, empty.getVisibility());
        // The heading wrapper is a private field, read by reflection through field(), and is shown
        // again once rows exist.
        assertEquals(View.VISIBLE, ((View) field(MarketBrokerActivity.class, "wrapperListHeadings").get(broker)).getVisibility());
    }
}
