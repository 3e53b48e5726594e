/*
 * Tests the price-data editor, reached from settings after a price-session login. A seeded
 * ex-works quote has five value rows: title, details, aluminium, copper and steel rebar. One test
 * edits copper's range, resends it to the admin chat and uploads it, then reads the product prices
 * back from the backend. Another test shows that a single number in place of a range is rejected.
 * The third saves an emptied form and reopens it by its title.
 */
package com.weltevia.activities;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.weltevia.AppTestCase;
import com.weltevia.PriceSession;
import com.weltevia.R;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ProductsApi;
import com.weltevia.network.response_models.Product;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.admin.PriceQuote;
import com.weltevia.storage.models.messages.SSMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DataPricesTest extends AppTestCase {

    /** A price-data editor with one daily ex-works quote from the admin stored, at DataPriceUploadActivity. */
    private DataPriceUploadActivity openStoredQuote() {
        HomeActivity home = PriceSession.logIn(PriceSession.signUp("+15550100001", true), "1");
        // The admin contact arrives through an asynchronous contacts refresh, and the quote below
        // needs its id as the sender.
        await("the admin contact", () -> DB.getContactByPhoneNumber(app, "+6590000000") != null);
        User admin = DB.getContactByPhoneNumber(app, "+6590000000");
        PriceQuote pq = new PriceQuote();
        pq.setTitle("Daily Price Data 1");
        pq.setDetails("Ex works, RMB/kg");
        pq.setSequenceId(1);
        pq.setSenderId(admin.Id);
        pq.setTimestamp(new Date());
        // The five key/value pairs become the five form rows that value(form, row) indexes, from 0
        // for the title to 4 for steel rebar.
        pq.setQuote("[{\"key\":\"key\",\"value\":\"Daily Price Data 1\"},{\"key\":\"Details\",\"value\":\"Ex works, RMB/kg\"},"
                + "{\"key\":\"Aluminium\",\"value\":\"14-15\"},{\"key\":\"Copper\",\"value\":\"48-50\"},{\"key\":\"Steel rebar\",\"value\":\"3600-3700\"}]");
        DB.addOrUpdatePriceQuote(app, pq);

        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 5, 5);
        await("settings", () -> home.findViewById(R.id.tvDataPrices) != null);
        home.findViewById(R.id.tvDataPrices).performClick();
        return openFirstQuote(next(home, DataPricesActivity.class));
    }

    private static DataPriceUploadActivity openFirstQuote(DataPricesActivity list) {
        ListView quotes = list.findViewById(R.id.lvQuotes);
        // populateItems makes Robolectric create the list's child views, so getChildAt(0) exists
        // without a layout pass.
        shadowOf(quotes).populateItems();
        assertEquals("Daily Price Data 1", ((TextView) quotes.getChildAt(0).findViewById(R.id.tvQuoteTitle)).getText().toString());
        shadowOf(quotes).performItemClick(0);
        return next(list, DataPriceUploadActivity.class);
    }

    private static EditText value(DataPriceUploadActivity form, int row) {
        TableLayout table = form.findViewById(R.id.wrapper);
        // Only even children of the table are data rows, so row r is child 2r. For example, row 3
        // (copper) is child 6.
        return (EditText) ((TableRow) table.getChildAt(row * 2)).findViewById(R.id.editquoteValue);
    }

    @Test
    public void editedPricesAreUploadedSavedAndSentBack() {
        DataPriceUploadActivity form = openStoredQuote();
        // Row 3 is copper. It gets a range with a currency prefix.
        value(form, 3).setText("RMB 51 - 53");
        shadowOf(form).clickMenuItem(R.id.action_resend);
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        User admin = DB.getContactByPhoneNumber(app, "+6590000000");
        // The resent quote must appear as the last message in the admin's chat, which is looked up
        // by the combined phone number.
        List<SSMessage> sent = DB.getP2PMessages(app, admin.CombinedPhoneNumber, 10L);
        assertTrue(sent.get(sent.size() - 1).Body.contains("RMB 51 - 53"));

        shadowOf(form).clickMenuItem(R.id.action_upload);
        await("the upload", form::isFinishing);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(DB.getAllPriceQuotes(app).get(0).getQuote().contains("RMB 51 - 53"));
        // Reads the backend's subscribed products through the app's own API client and blocks on
        // the first emission. Index 1 is taken to be copper.
        Product copper = new RequestHelper(app).getBuilder().create(ProductsApi.class).getSubscribedProducts()
                .toBlocking().first().getProducts().get(1);
        // The range "RMB 51 - 53" must be stored as high 53 and low 51. The delta of 0 requires
        // exact values.
        assertEquals(53, copper.getPricesResponse().getStats().getHigh(), 0);
        assertEquals(51, copper.getPricesResponse().getStats().getLow(), 0);
    }

    @Test
    public void aPriceWithoutARangeUploadsNothing() {
        DataPriceUploadActivity form = openStoredQuote();
        // Row 4 is steel rebar. A lone 3650 has no range.
        value(form, 4).setText("3650");
        shadowOf(form).clickMenuItem(R.id.action_upload);
        await("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error"));
        assertFalse(form.isFinishing());
        // After the error, the last dialog the screen opened is no longer showing and the form
        // stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aQuoteSavedWithoutValuesReopens() {
        DataPriceUploadActivity form = openStoredQuote();
        // Blanks all five value rows, the title row included.
        for (int row = 0; row < 5; row++) {
            value(form, row).setText("");
        }
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(form.isFinishing());
        // A freshly built list still shows the quote under its stored title. This shows that
        // saving empty values kept the quote.
        DataPriceUploadActivity reopened = openFirstQuote(Robolectric.buildActivity(DataPricesActivity.class).setup().get());
        assertEquals("Daily Price Data 1", ((TextView) reopened.findViewById(R.id.form_name)).getText().toString());
    }
}
