/*
 * Robolectric tests of the trade specification form, opened from a trade-form link in a channel,
 * with static helpers other tests reuse. fill sets trade term row 14 and the first port suggestion
 * for "Sing", then quantity, payment term and packing. submit presses done, skips the broker fee
 * dialog and ticks region rows. trades reads registered trades back from the server. The first
 * test checks that a past shipment month is refused and a future one kept, then the registration
 * and the channel chat. The second shows missing fields, no region and a server error for channel
 * 999 all keep the form open.
 */
package com.weltevia.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltevia.MarketSession;
import com.weltevia.R;
import com.weltevia.blueprints.BaseSpecificationActivity;
import com.weltevia.fragments.LandingSearchTest;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.TradesApi;
import com.weltevia.network.response_models.Trade;
import com.weltevia.storage.models.messages.Channel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SpecificationFormTest extends MarketSession {

    /** Fills the required fields: FOB, a suggested port, quantity, payment term and packing. */
    public static void fill(BaseSpecificationActivity form) {
        ((Spinner) form.findViewById(R.id.spinnerTradeTerm)).setSelection(14);
        // Suggestions load after the text changes, so the wait comes before row 0 is completed
        // into the field; the first test later expects "Singapore, Singapore".
        AutoCompleteTextView port = form.findViewById(R.id.actvDestinationPort);
        port.setText("Sing");
        await("the port suggestions", () -> port.getAdapter().getCount() > 0);
        port.setListSelection(0);
        port.performCompletion();
        ((EditText) form.findViewById(R.id.etQuantity)).setText("25");
        ((EditText) form.findViewById(R.id.edt_payment_term)).setText("LC at sight");
        ((Spinner) form.findViewById(R.id.spinnerPacking)).setSelection(1);
    }

    /** Submits without a broker fee to the given region rows (2 is Europe). */
    public static void submit(BaseSpecificationActivity form, int... regionRows) {
        // The done item goes straight to onOptionsItemSelected through a RoboMenuItem, without a
        // real menu.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // The first dialog after done is the broker fee one; its skip button leads on to regions.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSkip).performClick();
        await("the regions dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.lvList) != null);
        Dialog regions = ShadowDialog.getLatestDialog();
        ListView list = regions.findViewById(R.id.lvList);
        // The regions dialog fills in asynchronously and must show four rows before they are
        // clicked; clicking no rows gives the "Select a region" toast seen in the second test.
        await("the regions", () -> list.getAdapter().getCount() == 4);
        for (int row : regionRows) {
            list.performItemClick(null, row, row);
        }
        regions.findViewById(R.id.btnDone).performClick();
    }

    /** Trades of a product in a position and region, as the broker list asks for them. */
    public static List<Trade> trades(String product, String position, int regionId) {
        // The product, one position and one region id are sent as single-element lists, and the
        // call blocks for the first response.
        return new RequestHelper(RuntimeEnvironment.getApplication()).getBuilder().create(TradesApi.class)
                .getTrades(product, Collections.singletonList(position), Collections.singletonList(regionId), 100, 1)
                .toBlocking().first().getTrades();
    }

    /**
     * Walks the view tree depth first and adds every NumberPicker to found; only the outermost
     * call's answer is used, the second picker in layout order, or null unless exactly two were
     * found.
     */
    private static NumberPicker yearPicker(View v, List<NumberPicker> found) {
        if (v instanceof NumberPicker) found.add((NumberPicker) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) yearPicker(((ViewGroup) v).getChildAt(i), found);
        }
        return found.size() == 2 ? found.get(1) : null;
    }

    private BuyerSpecificationActivity tradeFormSell(HomeActivity home, int channelId) {
        // The link carries the channel id and the product Zinc, and the dialog it shows must be
        // confirmed before the form opens.
        tapLink(home, "kenko://trade-form/" + channelId + "/Zinc");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the form", () -> true);
        return next(home, BuyerSpecificationActivity.class);
    }

    @Test
    public void sellSpecificationRegistersOnTheChannelAndItsChatOpens() {
        HomeActivity home = LandingSearchTest.traderHome(this, "+6500000000");
        BuyerSpecificationActivity form = tradeFormSell(home, 113);
        assertEquals("Zinc", ((TextView) form.findViewById(R.id.tvSearchedProductName)).getText().toString());
        fill(form);

        TextView month = form.findViewById(R.id.tvShipmentDate);
        String shown = month.getText().toString();
        month.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker year = yearPicker(picker.getWindow().getDecorView(), new ArrayList<>());
        // Last year is refused with the future-time toast, and the shown month stays as it was.
        year.setValue(Calendar.getInstance().get(Calendar.YEAR) - 1);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the month", () -> true);
        assertEquals(form.getString(R.string.trade_spec_form_error_select_future_time), ShadowToast.getTextOfLatestToast());
        assertEquals(shown, month.getText().toString());
        month.performClick();
        picker = ShadowDialog.getLatestDialog();
        year = yearPicker(picker.getWindow().getDecorView(), new ArrayList<>());
        // Next year is accepted, so the shown text must change.
        year.setValue(Calendar.getInstance().get(Calendar.YEAR) + 1);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the month", () -> true);
        assertFalse(shown.equals(month.getText().toString()));

        submit(form, 2);
        await("the registration", form::isFinishing);
        List<Trade> zinc = trades("Zinc", "sell", 2);
        // The last trade in the list is taken as the one just registered.
        Trade trade = zinc.get(zinc.size() - 1);
        assertEquals("FOB", trade.getTradeTerm());
        assertEquals("Singapore, Singapore", trade.getPort());
        // The form's result goes back to home, which must open ChannelMessagesActivity for channel
        // 113.
        returnResult(form, home);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChannelMessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(113, (int) ((Channel) chat.getSerializableExtra("CHANNEL")).getId());
    }

    @Test
    public void formChecksItsFieldsRegionsAndTheServerAnswer() {
        HomeActivity home = LandingSearchTest.traderHome(this, "+6500000000");
        BuyerSpecificationActivity form = tradeFormSell(home, 999);
        ((Spinner) form.findViewById(R.id.spinnerTradeTerm)).setSelection(14);
        // With only the trade term set, done gives the fill-out-fields toast and opens no dialog.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertEquals(form.getString(R.string.trade_spec_form_error_fill_out_fields), ShadowToast.getTextOfLatestToast());

        fill(form);
        submit(form);
        assertEquals("Select a region", ShadowToast.getTextOfLatestToast());
        // The regions dialog left open by the empty submit is dismissed before trying again with
        // row 0.
        ShadowDialog.getLatestDialog().dismiss();
        submit(form, 0);
        await("the server's answer", () -> "Error".equals(ShadowToast.getTextOfLatestToast()));
        // A failed registration leaves the form open for another try.
        assertFalse(form.isFinishing());
    }
}
