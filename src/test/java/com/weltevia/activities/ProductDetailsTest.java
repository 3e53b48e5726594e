/*
 * Robolectric test that opens a product's details from the prices list and checks its header and
 * its price chart. chartData reads ChartView's private "data" field by reflection and turns
 * reflection failures into AssertionError, so callers need no throws clause. The test taps the
 * second of three price rows and checks the name, unit, term and the low-high price range. It then
 * waits for a single 14-point line and switches to one week, expecting 7 points.
 */
package com.weltevia.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.db.chart.model.LineSet;
import com.db.chart.view.ChartView;
import com.weltevia.AppTestCase;
import com.weltevia.PriceSession;
import com.weltevia.R;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProductDetailsTest extends AppTestCase {

    /** The point sets the chart stand-in holds. */
    @SuppressWarnings("unchecked")
    private static List<LineSet> chartData(ProductDetailsActivity details) {
        try {
            return (List<LineSet>) field(ChartView.class, "data").get(details.findViewById(R.id.line_chart));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(ProductDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void aRowOpensItsPricesOverTimeWithStats() {
        HomeActivity home = PriceSession.logIn(PriceSession.signUp(true));
        // The rows are opened through the in-app prices link, not the menu, and load
        // asynchronously, so the wait counts three children before row 1 is tapped.
        home.handleSSUrl("kenko://prices");
        await("the price rows", () -> home.findViewById(R.id.rvProducts) != null
                && ((RecyclerView) home.findViewById(R.id.rvProducts)).getChildCount() == 3);
        ((RecyclerView) home.findViewById(R.id.rvProducts)).getChildAt(1).performClick();
        ProductDetailsActivity details = next(home, ProductDetailsActivity.class);

        assertEquals("Copper", text(details, R.id.tvProductName));
        assertEquals("RMB/kg", text(details, R.id.tvProductUnit));
        assertEquals("EXW China", text(details, R.id.tvTradeTerm));
        // The price shows as "low-high", for example "47-50"; splitting on "-" gives two integers
        // with the lower one first.
        String[] range = text(details, R.id.tvProductPrice).split("-");
        assertTrue(Integer.parseInt(range[0]) <= Integer.parseInt(range[1]));
        // two weeks at first, one point a day, around copper's 48.5 RMB/kg
        await("the chart", () -> chartData(details).size() == 1);
        LineSet twoWeeks = chartData(details).get(0);
        // Fourteen points means one per day over two weeks; index 13 is today's and is left out of
        // the loop below.
        assertEquals(14, twoWeeks.size());
        // today's point is whatever the admin uploaded last (see DataPricesTest)
        for (int i = 0; i < 13; i++) assertEquals(48.5, twoWeeks.getValue(i), 2.5);
        assertEquals(View.VISIBLE, details.findViewById(R.id.line_chart).getVisibility());

        // Switching the interval reloads the chart, so the wait checks again for one set, this
        // time with 7 points.
        details.findViewById(R.id.tvInterval1Week).performClick();
        await("the week", () -> chartData(details).size() == 1 && chartData(details).get(0).size() == 7);
    }
}
