/*
 * Robolectric tests of the price quote generator, which an editor reaches from the settings page
 * of the home slider menu. open signs the editor up with a paid flag and an unpaid answer, logs in
 * and opens settings at menu position 5. It then taps the generator entry and waits until the
 * loading dialog closes, so each test starts with products and rates loaded. The first test
 * follows the FOB quote to its view, on to multicast, and then to the market update; the second
 * checks which unpaid answers close the screen.
 */
package com.weltevia.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.weltevia.AppTestCase;
import com.weltevia.PriceSession;
import com.weltevia.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PriceQuoteGeneratorTest extends AppTestCase {
    private static final String EDITOR = "+15550100003";

    /** The editor opens the generator from the settings page. */
    private PriceQuoteGeneratorActivity open(boolean paid, String unpaidAnswer) {
        PriceSession.signUp(EDITOR, paid);
        // Gives the test backend the answer it uses for this editor, passed in by each test as
        // unpaidAnswer.
        backend().setUnpaidAnswer(EDITOR, unpaidAnswer);
        HomeActivity home = PriceSession.logIn(EDITOR, "1");
        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 5, 5);
        // The settings page is filled in asynchronously, so the generator entry is awaited before
        // the click; clicking a null view would throw NullPointerException.
        await("settings", () -> home.findViewById(R.id.tvPriceQuoteGenerator) != null);
        home.findViewById(R.id.tvPriceQuoteGenerator).performClick();
        PriceQuoteGeneratorActivity generator = next(home, PriceQuoteGeneratorActivity.class);
        // The latest dialog right after the generator starts is taken as its loading dialog, and
        // the wait below ends once it is hidden.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        await("the products and rates", () -> !loading.isShowing());
        return generator;
    }

    @Test
    public void fobQuoteListsEachProductInDollars() {
        // A paid editor with the answer that the second test shows leaves the screen open.
        PriceQuoteGeneratorActivity generator = open(true, "NO_SUBSCRIPTION");
        generator.findViewById(R.id.tvGenerateFobPrices).performClick();
        QuoteViewActivity quote = next(generator, QuoteViewActivity.class);
        assertEquals("Daily Price FOB SEA", ((TextView) quote.findViewById(R.id.form_name)).getText().toString());
        TableLayout rows = quote.findViewById(R.id.wrapper);
        // Child 4 of the wrapper table must be the steel rebar row. With the factors noted below,
        // 3650 × 0.15 × 0.145 ≈ 79, which fits the two-digit "dd-dd USD/t" pattern.
        TableRow steel = (TableRow) rows.getChildAt(4);
        assertEquals("Steel rebar", ((TextView) steel.findViewById(R.id.editquoteKey)).getText().toString());
        // about 3650 RMB/t * 0.15 FOB * 0.145 USD/RMB
        assertTrue(((TextView) steel.findViewById(R.id.editquoteValue)).getText().toString().matches("\\d\\d-\\d\\d USD/t"));

        // forwarded as it is to the multicast targets
        shadowOf(quote).clickMenuItem(R.id.action_multicast);
        // The multicast menu item must start ActivityChooseMultiCastTargets, with the quote's
        // QUOTE extra passed unchanged as its MESSAGE extra.
        Intent multicast = shadowOf(quote).getNextStartedActivity();
        assertEquals(ActivityChooseMultiCastTargets.class.getName(), multicast.getComponent().getClassName());
        assertEquals(quote.getIntent().getStringExtra("QUOTE"), multicast.getStringExtra("MESSAGE"));

        // Back on the generator, the market update is started with a QUOTE extra holding JSON
        // text, checked by substring for its form name and one product.
        generator.findViewById(R.id.tvGenerateMarketUpdate).performClick();
        String update = shadowOf(generator).getNextStartedActivity().getStringExtra("QUOTE");
        assertTrue(update.contains("\"value\":\"Market Update\"") && update.contains("\"value\":\"Grade A cathode\""));
    }

    @Test
    public void passcodeErrorsCloseItOtherErrorsDoNot() {
        // An unpaid editor with an expired passcode answer: the generator finishes itself and
        // shows an "Error" toast.
        PriceQuoteGeneratorActivity generator = open(false, "EXPIRED_PASSCODE");
        assertTrue(generator.isFinishing());
        assertEquals("Error", ShadowToast.getTextOfLatestToast());

        // The same unpaid editor with NO_SUBSCRIPTION stays open, so this answer alone does not
        // end the screen.
        assertFalse(open(false, "NO_SUBSCRIPTION").isFinishing());
    }
}
