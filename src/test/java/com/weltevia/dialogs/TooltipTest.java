/*
 * Checks that the home screen's tooltips show in turn, each once, with flags in UserPreferences
 * recording which are still due. Dismissing the first clears its flag and sets the second's, and
 * the chats page then shows the second. Neither revisiting that page nor launching the app again
 * shows a new tooltip.
 */
package com.weltevia.dialogs;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.AppTestCase;
import com.weltevia.Launcher;
import com.weltevia.R;
import com.weltevia.activities.HomeActivity;
import com.weltevia.preferences.UserPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TooltipTest extends AppTestCase {

    private static TooltipDialog shown(int text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Requires the newest dialog to be a showing TooltipDialog whose text equals the given
        // string resource.
        assertTrue(d instanceof TooltipDialog && d.isShowing());
        assertEquals(d.getContext().getString(text), ((TextView) d.findViewById(R.id.tvTooltip)).getText().toString());
        return (TooltipDialog) d;
    }

    private static void open(HomeActivity home, int item) {
        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, item, item);
        await("page " + item, () -> true);
    }

    @Test
    public void eachTooltipShowsOnceAndIsRemembered() {
        UserPreferences pm = new UserPreferences(app);
        // Marks the first tooltip as due before the home screen opens.
        pm.setTooltip1(true);
        HomeActivity home = signedInHome("+6500000000");
        assertTrue(home.isTooltipVisible());
        shown(R.string.tooltip_1).dismiss();
        await("the dismiss", () -> !home.isTooltipVisible());
        assertFalse(pm.getTooltip1());
        assertTrue(pm.getTooltip2());

        // the chats page shows the second, once
        open(home, 1);
        TooltipDialog second = shown(R.string.tooltip_2);
        second.dismiss();
        await("the dismiss", () -> !home.isTooltipVisible());
        assertFalse(pm.getTooltip2());
        open(home, 0);
        open(home, 1);
        // The same dialog is still the newest, so returning to the chats page showed nothing new.
        assertSame(second, ShadowDialog.getLatestDialog());

        HomeActivity again = (HomeActivity) Launcher.launch();
        assertFalse(again.isTooltipVisible());
        // A fresh launch shows no tooltip once both flags are cleared.
        assertSame(second, ShadowDialog.getLatestDialog());
    }
}
