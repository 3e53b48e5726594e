/*
 * Robolectric tests that drive the signed-in user's own profile screens against the backend and
 * the chat server. Each test signs an account up and in, then reaches ProfileSelfViewActivity
 * through openFromSettings. That helper leaves the launched HomeActivity, the intent it started
 * and the activity controller in fields, so later steps can pause and resume the profile screen or
 * hand its result back to home. The tests cover refreshing and editing details with a cropped
 * photo, editing trade products with suggestions and role dialogs, asking for a premium profile
 * over chat, and sharing the name card as an image. Asynchronous work is waited on with await
 * polls on a condition.
 */
package com.weltevia.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.weltevia.*;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ProfileApi;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.network.response_models.TradeProductResponse;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.weltevia.Accounts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OwnProfileTest extends AppTestCase {
    /**
     * Controller of the profile screen built by openFromSettings. Tests call pause().resume() on
     * it to make the still-open screen show data saved by an editor.
     */
    private ActivityController<ProfileSelfViewActivity> view;
    /**
     * Home activity launched by openFromSettings. The premium test passes the closed profile's
     * result back to it.
     */
    private HomeActivity home;
    /**
     * Intent that home started for the profile screen, kept so receiveResult can be matched to
     * that same request.
     */
    private Intent opened;

    /**
     * Builds a new ProfileApi from the app's RequestHelper builder on every call. Callers block on
     * the first emitted value with toBlocking().first().
     */
    private ProfileApi api() {
        return new RequestHelper(app).getBuilder().create(ProfileApi.class);
    }

    /** Home, the Settings page, its profile row. */
    private ProfileSelfViewActivity openFromSettings() {
        // Robolectric only records started activities, so each screen in this chain is clicked and
        // then built by hand from the recorded intent.
        home = (HomeActivity) Launcher.launch();
        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 5, 5);
        // The Settings page appears asynchronously, so the profile row is awaited before it is
        // clicked.
        await("settings", () -> home.findViewById(R.id.tvProfile) != null);
        home.findViewById(R.id.tvProfile).performClick();
        opened = started(ProfileSelfViewActivity.class.getName());
        view = Robolectric.buildActivity(ProfileSelfViewActivity.class, opened).setup();
        return view.get();
    }

    /**
     * Latest dialog Robolectric has seen, cast to the support AlertDialog. The tests use it for
     * the photo source list, the role lists and confirm buttons.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void ownProfileRefreshesThenEditsWithPhoto() throws Exception {
        // A second account views this profile once, which the later check expects as "1 profile
        // views".
        LoginData me = Accounts.signUp("Own Profile");
        Accounts.as(Accounts.signUp("A Viewer"), () -> api().getUserProfileTrackView(me.getUser().Id).toBlocking().first());
        signIn(me.getUsername());
        // The details are set through the API before the screen opens, so the screen's refresh has
        // to pick them up from the server.
        api().updateProfileWithJson(new Gson().fromJson("{company:'Acme Metals',designation:Buyer,email:'own@acme.example',industry_id:3}",
                JsonObject.class)).toBlocking().first();

        ProfileSelfViewActivity self = openFromSettings();
        // the staff accounts are everyone's contacts (ContactsProfilesSyncService at the start)
        await("the synced profile", () -> text(self, R.id.tvDesignation).equals("Buyer")
                && text(self, R.id.tvConnections).equals("4 connections"));
        // The username doubles as the phone number, and the company line is expected to carry the
        // industry name in brackets.
        assertEquals("Acme Metals (Steel)|own@acme.example|1 profile views|" + me.getUsername(), text(self, R.id.tvCompany)
                + "|" + text(self, R.id.tvEmail) + "|" + text(self, R.id.tvProfileViews) + "|" + text(self, R.id.tvPhoneNumber));

        self.findViewById(R.id.tvEdit).performClick();
        ProfileSelfEditActivity edit = open(ProfileSelfEditActivity.class);
        Spinner industries = edit.findViewById(R.id.spinnerIndustryTypes);
        // The industry list loads asynchronously. Three entries must be present before a selection
        // is made.
        await("the industries", () -> industries.getCount() == 3);
        ((EditText) edit.findViewById(R.id.etFullName)).setText("Own Renamed");
        ((EditText) edit.findViewById(R.id.etCompany)).setText("Beta Steel");
        // Position 0 is the industry that the checks after saving read as Metals.
        industries.setSelection(0);
        // The storage permission is granted before the thumbnail is tapped, which opens the photo
        // source dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.findViewById(R.id.ivThumbnail).performClick();
        // List item 1 of the source dialog is the one that starts ACTION_PICK, as the next line
        // checks.
        dialog().getListView().performItemClick(null, 1, 1);
        Intent pick = started(Intent.ACTION_PICK);
        Accounts.Device.install();
        // The pick result hands a gallery URI back to the editor, which then starts
        // CropImageActivity.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Accounts.Device.galleryItem()));
        Intent crop = started(CropImageActivity.class.getName());
        // The cropper is only created, never used. Whatever result code and intent it has set by
        // then are handed back to the editor unchanged.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(edit).clickMenuItem(R.id.action_save);

        // Saving finishes the editor. The toast, the server copy and the view screen are then
        // checked in turn.
        await("saved", edit::isFinishing);
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());
        User saved = api().getMyProfile().toBlocking().first().getUser();
        // The company typed earlier and the industry picked at position 0 come back from the
        // server as "Beta Steel" and "Metals".
        assertEquals("Beta Steel Metals", saved.Company + " " + saved.getIndustry().getIndustryName());
        // The uploaded photo's path starts with "profile/" and is the same value stored in
        // UserPreferences.
        assertTrue(saved.ImgUrl.startsWith("profile/") && saved.ImgUrl.equals(new UserPreferences(app).getImageUrl()));
        view.pause().resume();
        assertEquals("Own Renamed Beta Steel (Metals)", text(self, R.id.tvFullName) + " " + text(self, R.id.tvCompany));
    }

    /**
     * Rows are the children of wrapperProducts in display order. This returns the product name
     * field of the given row.
     */
    private static AutoCompleteTextView productName(Activity a, int row) {
        return ((ViewGroup) a.findViewById(R.id.wrapperProducts)).getChildAt(row).findViewById(R.id.etProductName);
    }

    /** Ticks the roles (by position) in the row's role dialog. */
    private static void pickRoles(Activity a, int row, int... roles) {
        ((ViewGroup) a.findViewById(R.id.wrapperProducts)).getChildAt(row).findViewById(R.id.spinnerTradeRole).performClick();
        // Each listed position is clicked in the row's role list, which ticks that role.
        for (int r : roles) {
            dialog().getListView().performItemClick(null, r, r);
        }
        dialog().dismiss();
    }

    @Test
    public void productsAreEditedWithSuggestionsAndRoles() throws Exception {
        signIn(Accounts.signUp("Product Editor").getUsername());
        // A new account has no products, so the empty placeholder is what opens the products
        // editor.
        openFromSettings().findViewById(R.id.wrapperEmpty).performClick();
        ProfileProductsEditActivity products = open(ProfileProductsEditActivity.class);
        // The editor starts with five rows.
        await("the role rows", () -> ((ViewGroup) products.findViewById(R.id.wrapperProducts)).getChildCount() == 5);
        // Saving with every row empty puts the "add at least 1 product" error on the first row's
        // name.
        shadowOf(products).clickMenuItem(R.id.action_save);
        assertEquals("Please add at least 1 product", String.valueOf(productName(products, 0).getError()));
        productName(products, 1).setText("Zinc");
        // A product name without roles is refused with a role error on that row.
        shadowOf(products).clickMenuItem(R.id.action_save);
        assertEquals("Please select roles for this product", String.valueOf(productName(products, 1).getError()));
        pickRoles(products, 1, 1);

        AutoCompleteTextView first = productName(products, 0);
        // a row drops its first text event (sent on subscribing) after its 600 ms debounce
        long debounced = System.currentTimeMillis() + 700;
        // The clock is polled until 700 ms have passed, 100 ms beyond the 600 ms debounce, before
        // real typing starts.
        await("the row's first event", () -> System.currentTimeMillis() > debounced);
        first.setText("cop");
        // Typing "cop" is expected to bring up exactly one suggestion.
        await("the suggestions", () -> first.isPopupShowing() && first.getAdapter().getCount() == 1);
        first.setListSelection(0);
        // performCompletion replaces the typed text with the selected suggestion.
        first.performCompletion();
        assertEquals("Copper", first.getText().toString());
        // Roles at positions 0 and 2 are ticked on row 0. Index 1 of its saved roles is therefore
        // position 2, expected to be named Trader.
        pickRoles(products, 0, 0, 2);
        shadowOf(products).clickMenuItem(R.id.action_save);

        await("saved", products::isFinishing);
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());
        // The saved products are read back from UserPreferences rather than from the server.
        List<TradeProductResponse> saved = new UserPreferences(app).getTradeProducts();
        assertEquals("Copper Trader Zinc", saved.get(0).getProductName() + " " + saved.get(0).getTradeRoles().get(1).getName()
                + " " + saved.get(1).getProductName());
        view.pause().resume();
        // The reopened view screen is checked for its product rows, its header label and the first
        // role shown.
        assertEquals(3, ((ViewGroup) view.get().findViewById(R.id.wrapperProducts)).getChildCount());
        assertEquals("Products", ((TextView) ((ViewGroup) view.get().findViewById(R.id.wrapperProductsHeader)).getChildAt(0)).getText().toString());
        assertEquals("Buyer", text(view.get(), R.id.tvProductRole1));
    }

    @Test
    public void premiumProfileRequestReachesTheDataDesk() throws Exception {
        // A chat connection for the desk's number is opened first, and its inbox collects every
        // packet sent to it.
        PacketCollector desk = ChatUsers.inbox(ChatUsers.connect("+15550100003"));
        signIn(Accounts.signUp("Premium Asker").getUsername());
        // The broadcast listener is registered before sign-in so that the connected broadcast
        // cannot be missed.
        List<Intent> connected = ChatUsers.listen(app, "com.weltevia.ACTION_XMPP_CONNECTED");
        ProfileSelfViewActivity self = openFromSettings();
        // Both the chat login and the desk being a stored contact must hold before the request can
        // be sent.
        await("chat and the data desk contact", () -> !connected.isEmpty() && DB.getContactByPhoneNumber(app, "+15550100003") != null);
        self.findViewById(R.id.btnView).performClick();
        // The request is only sent once the confirm dialog's positive button is pressed.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the profile closed", self::isFinishing);
        // The profile's result code goes back to home with the original intent. Home is then
        // expected to show its Chats page.
        shadowOf(home).receiveResult(opened, shadowOf(self).getResultCode(), null);
        Message[] got = new Message[1];
        // pollResult does not block, so the await loop retries. A hit is stored in the one-slot
        // array because a lambda cannot assign a local variable.
        await("the request", () -> (got[0] = (Message) desk.pollResult()) != null);
        // The body is passed as the assertion message so that a failure shows what arrived.
        assertTrue(got[0].getBody(), got[0].getBody().contains("\"fuzzy_match_category\":\"PREMIUM_PROFILE\""));
        assertEquals("Chats", home.getSupportActionBar().getTitle());
    }

    @Test
    public void nameCardIsSharedAsImage() throws Exception {
        signIn(Accounts.signUp("Card Sharer").getUsername());
        ProfileSelfViewActivity self = openFromSettings();
        shadowOf(self).clickMenuItem(R.id.action_share);
        AlertDialog card = dialog();
        // An unmeasured view has width 0. Waiting for a width means the card has been laid out
        // before Share is tapped.
        await("the card drawn", () -> card.findViewById(R.id.businessCard).getWidth() > 0);
        card.findViewById(R.id.tvShare).performClick();
        Intent[] chooser = new Intent[1];
        // The chooser is captured once into the array. Polling goes on until the card dialog has
        // also closed.
        await("the chooser", () -> (chooser[0] != null || (chooser[0] = started(Intent.ACTION_CHOOSER)) != null) && !card.isShowing());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals("Namecard from Card Sharer", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
