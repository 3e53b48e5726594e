package com.weltevia.fragments;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltevia.AppTestCase;
import com.weltevia.PriceSession;
import com.weltevia.R;
import com.weltevia.activities.DataInviteActivity;
import com.weltevia.activities.DataSettingsActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ProductsApi;
import com.weltevia.preferences.ProductOrderingPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.views.listeners.AdapterDragListeners;
import com.weltevia.views.listeners.ViewHolderDragListeners;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductsTest extends AppTestCase {

    /**
     * Set by newUser, and read again when a test logs the same number back in.
     */
    private String phone;

    /** A new user, paid or not, logged in through the log-in screen; returns home. */
    HomeActivity newUser(boolean paid, String unpaidAnswer) {
        phone = PriceSession.signUp(paid);
        // Tells the backend what to answer about unpaid access for this number, which decides
        // whether prices, an invite screen or a credits popup follow.
        backend().setUnpaidAnswer(phone, unpaidAnswer);
        return PriceSession.logIn(phone);
    }

    /** Opens the price list from its link (kenko://prices) and waits for the rows. */
    static RecyclerView openPrices(HomeActivity home, int rows) {
        home.handleSSUrl("kenko://prices");
        // The view can be absent at first, so the wait checks for null before it counts the bound
        // rows.
        await("the price rows", () -> home.findViewById(R.id.rvProducts) != null
                && ((RecyclerView) home.findViewById(R.id.rvProducts)).getChildCount() == rows);
        return home.findViewById(R.id.rvProducts);
    }

    /**
     * The cell's text as a string, for exact comparisons.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.tvProductName));
        return names;
    }

    /**
     * Long-presses the first row and drags it to the bottom: what ItemTouchHelper relays through
     * DragHelperCallback (the moves to the adapter, the drop to the row).
     */
    private static void dragFirstToBottom(RecyclerView list) {
        View first = list.getChildAt(0);
        assertTrue(first.performLongClick());
        AdapterDragListeners adapter = (AdapterDragListeners) list.getAdapter();
        // Swaps each row with the next one, childCount minus 1 times. With three rows the moves
        // are 0→1 and then 1→2, so [Aluminium, Copper, Steel rebar] becomes [Copper, Aluminium,
        // Steel rebar] and then [Copper, Steel rebar, Aluminium].
        for (int i = 0; i < list.getChildCount() - 1; i++) adapter.onItemMove(i, i + 1);
        ((ViewHolderDragListeners) list.getChildViewHolder(first)).onItemClear();
        // The condition is already true. The step relies on the call to await itself, not on what
        // it checks.
        await("the moves", () -> true);
    }

    @Test
    public void pricesShowAndTheDraggedOrderIsUploadedAndComesBackAtLogIn() {
        HomeActivity home = newUser(true, "NO_SUBSCRIPTION");
        RecyclerView list = openPrices(home, 3);
        assertEquals(Arrays.asList("Aluminium", "Copper", "Steel rebar"), names(list));
        // China, ex-works and RMB by default; the backend's rate for RMB is 1
        assertEquals("EXW (China)", ((TextView) home.findViewById(R.id.tvCurrentSettings)).getText().toString());
        // The high price is four digits, then a line break, then the unit.
        assertTrue(text(list.getChildAt(2), R.id.tvHigh).matches("\\d{4}\nRMB/t"));

        dragFirstToBottom(list);
        assertEquals(Arrays.asList("Copper", "Steel rebar", "Aluminium"), names(list));
        ProductsApi api = new RequestHelper(app).getBuilder().create(ProductsApi.class);
        // Reads the ordering back from the backend until it shows the dragged order as the id list
        // [3, 5, 2].
        await("the upload", () -> Arrays.asList(3, 5, 2).equals(api.getProductOrdering().toBlocking().first().getOrdering()));

        // on another device: the order is downloaded at log-in
        new ProductOrderingPreferences(app).clear();
        HomeActivity again = PriceSession.logIn(phone);
        await("the download", () -> Arrays.asList(3, 5, 2).equals(new ProductOrderingPreferences(app).getProductOrdering()));
        assertEquals(Arrays.asList("Copper", "Steel rebar", "Aluminium"), names(openPrices(again, 3)));
    }

    @Test
    public void searchNarrowsTheListAndStopsReordering() {
        HomeActivity home = newUser(true, "NO_SUBSCRIPTION");
        RecyclerView list = openPrices(home, 3);
        SearchView search = (SearchView) shadowOf(home).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("\u94dc", false); // Copper's Chinese name
        await("the filter", () -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("Copper"), names(list));
        // A long press on a filtered row is not handled, so dragging stays off while a search is
        // active.
        assertFalse(list.getChildAt(0).performLongClick());
        // Clearing the query must bring back all three rows.
        search.setQuery("", false);
        await("the full list", () -> list.getChildCount() == 3);
    }

    @Test
    public void settingsChooseCurrencyRegionAndTerm() {
        HomeActivity home = newUser(true, "NO_SUBSCRIPTION");
        openPrices(home, 3);
        home.findViewById(R.id.btnChangeSettings).performClick();
        DataSettingsActivity settings = next(home, DataSettingsActivity.class);
        Spinner currencies = settings.findViewById(R.id.spCurrencies);
        // choosing the USA region picks FOB and US dollars
        ((Spinner) settings.findViewById(R.id.spRegions)).setSelection(0);
        assertEquals("USD", currencies.getSelectedItem());
        // Then overrides the currency with the first spinner entry. The later check expects the
        // price in SGD.
        currencies.setSelection(0);
        settings.findViewById(R.id.btnSave).performClick();
        assertTrue(settings.isFinishing());

        // Pausing and resuming home makes it show the settings that were just saved.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        await("the new settings", () -> true);
        assertEquals("FOB (USA)", ((TextView) home.findViewById(R.id.tvCurrentSettings)).getText().toString());
        RecyclerView list = home.findViewById(R.id.rvProducts);
        // Copper FOB is about 7.3 RMB/kg, about 1.5 SGD/kg
        assertEquals("1\nSGD/kg", text(list.getChildAt(1), R.id.tvLow));
    }

    @Test
    public void noSubscriptionGoesHomeAndAccessIsRequestedFromTheAdmin() {
        HomeActivity home = newUser(false, "NO_SUBSCRIPTION");
        // Without a subscription, opening the link starts the invite screen and leaves the landing
        // page as the current fragment.
        home.handleSSUrl("kenko://prices");
        DataInviteActivity invite = await(() -> shadowOf(home).peekNextStartedActivity(), DataInviteActivity.class, home);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof LandingPageFragment);

        invite.findViewById(R.id.btnRequestAccess).performClick();
        assertEquals(invite.getString(R.string.data_invite_request_sent), ShadowToast.getTextOfLatestToast());
        // The access request goes to the admin contact as a chat message. The last of the ten
        // latest messages must hold the long-term request text.
        User admin = DB.getContactByPhoneNumber(app, "+6590000000");
        List<SSMessage> sent = DB.getP2PMessages(app, admin.CombinedPhoneNumber, 10L);
        assertEquals(invite.getString(R.string.data_access_request_long_term), sent.get(sent.size() - 1).Body);
    }

    @Test
    public void expiredSubscriptionOffersCreditsOnTheDataGate() {
        HomeActivity home = newUser(false, "EXPIRED_SUBSCRIPTION");
        home.handleSSUrl("kenko://prices");
        // The popup is matched by its purchase-credit view, which skips any other dialog that
        // might be the latest.
        await("the credits popup", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvPurchaseCredit) != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.wrapperActivateBg).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPurchaseCredit).performClick();
        await("the data gate", () -> home.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof DataGateFragment);
    }

    /** Waits for the screen that from starts (passing over other screens it starts), then builds it. */
    private static <T extends android.app.Activity> T await(java.util.function.Supplier<Object> started, Class<T> type, android.app.Activity from) {
        AppTestCase.await(type.getSimpleName(), () -> {
            android.content.Intent next = (android.content.Intent) started.get();
            if (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(type.getName()))) {
                shadowOf(from).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return next(from, type);
    }
}
