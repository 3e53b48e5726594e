/*
 * Robolectric tests of the market's sell and buy pages, opened by links while the app runs as the
 * "tradehub" product. The sell page lists recent activity and leads to a buyer specification form.
 * The buy page lists sellers and leads to a seller form, or closes and hands back its search key
 * when nothing is found. Both forms are filled and submitted through SpecificationFormTest
 * helpers, and each test counts the stored trades before and after submitting.
 * DeveloperControl.product is static and shared, so it is switched by marketHome and reset after
 * each test.
 */
package com.weltevia.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.MarketSession;
import com.weltevia.R;
import com.weltevia.fragments.LandingSearchTest;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.utilities.DeveloperControl;

import org.junit.After;
import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MarketPagesTest extends MarketSession {

    @After
    public void restoreFlavour() {
        // Without this reset, later tests in the same run would still see the "tradehub" product.
        DeveloperControl.product = "kenko";
    }

    /**
     * The product is switched only after the trader's home screen has been built.
     */
    private HomeActivity marketHome() {
        HomeActivity home = LandingSearchTest.traderHome(this, "+6500000000");
        DeveloperControl.product = "tradehub";
        return home;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void sellPageShowsRecentActivityAndPostsASpecification() {
        HomeActivity home = marketHome();
        // The %20 in the link decodes to the space in "Steel rebar", the name used for the trade
        // count below.
        tapLink(home, "kenko://sell/Steel%20rebar");
        MarketSellActivity sell = next(home, MarketSellActivity.class);
        ListView activities = sell.findViewById(R.id.lvActivities);
        await("the recent activity", () -> activities.getAdapter().getCount() == 1);
        View row = activities.getAdapter().getView(0, null, activities);
        assertEquals("1", text(row, R.id.tvEnquiryCount));
        assertEquals("500.0", text(row, R.id.tvQuantity));

        // Counts the stored Steel rebar sell trades for the same key 2 that submit uses, so a
        // successful post adds exactly one.
        int before = SpecificationFormTest.trades("Steel rebar", "sell", 2).size();
        sell.findViewById(R.id.btnEnquire).performClick();
        BuyerSpecificationActivity form = next(sell, BuyerSpecificationActivity.class);
        SpecificationFormTest.fill(form);
        SpecificationFormTest.submit(form, 2);
        await("the registration", form::isFinishing);
        assertEquals(before + 1, SpecificationFormTest.trades("Steel rebar", "sell", 2).size());
        returnResult(form, sell);
        assertTrue(sell.isFinishing());
        // Once the form is done the sell page closes itself, and home then opens channel 112.
        returnResult(sell, home);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(112, (int) ((Channel) chat.getSerializableExtra("CHANNEL")).getId());
    }

    @Test
    public void buyPageListsSellersAndEnquiresOne() {
        HomeActivity home = marketHome();
        tapLink(home, "kenko://buy/Aluminium");
        // Aluminium has only the one house seller, which offers "Request price" in place of a
        // trade term.
        ListView requestOnly = next(home, MarketBuyActivity.class).findViewById(R.id.lvSellers);
        await("the house seller", () -> requestOnly.getAdapter().getCount() == 1);
        assertEquals("Request price", text(requestOnly.getAdapter().getView(0, null, requestOnly), R.id.tvTradeTerm));

        tapLink(home, "kenko://buy/Steel");
        MarketBuyActivity buy = next(home, MarketBuyActivity.class);
        ListView sellers = buy.findViewById(R.id.lvSellers);
        await("the sellers", () -> sellers.getAdapter().getCount() == 1);
        View row = sellers.getAdapter().getView(0, null, sellers);
        // The seller name joins two parts with a line break, the company in brackets on the second
        // line.
        assertEquals("weltevia\n(Pacific Steel)", text(row, R.id.tvName));
        assertEquals("540.0", text(row, R.id.tvPrice));

        int before = SpecificationFormTest.trades("Steel", "buy", 2).size();
        row.findViewById(R.id.btnEnquiry).performClick();
        SellerSpecificationActivity form = next(buy, SellerSpecificationActivity.class);
        // The seller form shows the chosen seller's company; it is read through the activity's
        // content view.
        assertEquals("Pacific Steel", text(form.findViewById(android.R.id.content), R.id.tvToCompanyName));
        SpecificationFormTest.fill(form);
        SpecificationFormTest.submit(form, 2);
        await("the registration", form::isFinishing);
        assertEquals(before + 1, SpecificationFormTest.trades("Steel", "buy", 2).size());
        returnResult(form, buy);
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
    }

    @Test
    public void buyPageWithNoSellersGoesBackWithTheKey() {
        HomeActivity home = marketHome();
        tapLink(home, "kenko://buy/Nickel");
        MarketBuyActivity buy = next(home, MarketBuyActivity.class);
        await("the empty list", buy::isFinishing);
        // With no sellers the page closes at once, returning RESULT_KEY_CHANGED and the product as
        // SEARCH_KEY.
        assertEquals(MarketBuyActivity.KEYS.RESULT_KEY_CHANGED, shadowOf(buy).getResultCode());
        assertEquals("Nickel", shadowOf(buy).getResultIntent().getStringExtra("SEARCH_KEY"));
    }
}
