/*
 * Exercises the quotes folder of the side drawer: drafts made from templates, received PDFs, and
 * quotes posted to channels. openFolder, makeDraft and returnResult drive the drawer, the
 * ChooseQuote and CreateQuote screens, and the passing of activity results back up the chain.
 * drafts reads the folder's documents straight from the database. Each test seeds or creates a
 * document, reads the folder's rows, and then checks a side effect: the database, a toast, a
 * DownloadManager request, or the last chat message sent to the admin contact.
 */
package com.weltevia.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltevia.AppTestCase;
import com.weltevia.PriceSession;
import com.weltevia.R;
import com.weltevia.activities.ChooseQuote;
import com.weltevia.activities.CreateQuote;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.QuotePager;
import com.weltevia.receivers.DraftsDownloadStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.xmpp.models.CompanyMessageData;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuotesTest extends AppTestCase {

    private static ListView openFolder(HomeActivity home) {
        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 3, 3);
        await("the quotes folder", () -> home.findViewById(R.id.lvQuotes) != null);
        return home.findViewById(R.id.lvQuotes);
    }

    /** Hands the result child set back to the screen that started it. */
    private static void returnResult(Activity child, Activity parent) {
        // Uses the child's own intent as the request intent, so the parent gets the result as
        // though the child had been started for it.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        await("the result", () -> true);
    }

    /** Makes a quote from the first template through the folder's draft menu. */
    private static void makeDraft(HomeActivity home, String product) {
        shadowOf(home).clickMenuItem(R.id.action_draft);
        ChooseQuote choose = next(home, ChooseQuote.class);
        GridView templates = choose.findViewById(R.id.gvFormTemplates);
        shadowOf(templates).populateItems();
        // Shadow population is needed before getChildAt returns the template cells.
        templates.performItemClick(templates.getChildAt(0), 0, 0);
        CreateQuote create = next(choose, CreateQuote.class);
        // The product goes into the table child at index 2.
        TableRow firstField = (TableRow) ((TableLayout) create.findViewById(R.id.wrapper)).getChildAt(2);
        ((EditText) firstField.findViewById(R.id.editquoteValue)).setText(product);
        shadowOf(create).clickMenuItem(R.id.action_done);
        // The results are passed up in order: CreateQuote to ChooseQuote first, then ChooseQuote
        // to home.
        returnResult(create, choose);
        returnResult(choose, home);
    }

    private static List<SSMessage> drafts() {
        // Folder documents for the running application; the quote tests filter these for drafts.
        return DB.getFolderDocs(org.robolectric.RuntimeEnvironment.getApplication(), "");
    }

    @Test
    public void aDraftIsSavedUploadedListedPagedForwardedAndDeleted() {
        HomeActivity home = PriceSession.logIn(PriceSession.signUp(false));
        ListView folder = openFolder(home);
        assertEquals("No quotes yet", ((TextView) home.findViewById(R.id.tvQuotesHeader)).getText().toString());

        makeDraft(home, "Copper cathode");
        assertEquals("Saved as Draft", ShadowToast.getTextOfLatestToast());
        // The draft is saved at once, but its PacketId arrives only after the upload. The draftId
        // pattern below shows that the upload finished.
        await("the draft id", () -> drafts().size() == 1 && drafts().get(0).PacketId != null);
        assertTrue(drafts().get(0).PacketId.matches("draftId\\d+"));
        assertTrue(drafts().get(0).Body.contains("Copper cathode"));
        shadowOf(folder).populateItems();
        // Row 1 is read as the first document row.
        View row = folder.getChildAt(1);
        assertTrue(((TextView) row.findViewById(R.id.tvSenderInfo)).getText().toString().startsWith(home.getString(R.string.folder_page_title_draft)));

        // a tap pages through the drafts from this one
        folder.performItemClick(row, 1, 1);
        QuotePager pager = next(home, QuotePager.class);
        // A subtitle of "1/1" means the pager opened this draft as the only page.
        await("the page", () -> "1/1".equals(String.valueOf(pager.getSupportActionBar().getSubtitle())));

        // long press selects; forward shares it to a chat
        assertTrue(folder.getOnItemLongClickListener().onItemLongClick(folder, row, 1, 1));
        shadowOf(home).clickMenuItem(R.id.action_forward);
        Intent pick = shadowOf(home).getNextStartedActivity();
        User admin = DB.getContactByPhoneNumber(home, "+6590000000");
        Conversation chat = new Conversation(admin.Id);
        // Answers the recipient picker with a conversation for the admin contact.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RECIPIENT", chat));
        await("the forward", () -> "Forwarded".equals(ShadowToast.getTextOfLatestToast()));
        List<SSMessage> sent = DB.getP2PMessages(home, admin.CombinedPhoneNumber, 10L);
        assertTrue(sent.get(sent.size() - 1).Body.contains("Copper cathode"));

        // and delete asks first
        shadowOf(folder).populateItems();
        // The forward added a message, so the draft's row is found by its draft label instead of
        // being taken as row 1.
        int draftRow = 1;
        while (!((TextView) folder.getChildAt(draftRow).findViewById(R.id.tvSenderInfo)).getText().toString()
                .startsWith(home.getString(R.string.folder_page_title_draft))) draftRow++;
        folder.getOnItemLongClickListener().onItemLongClick(folder, folder.getChildAt(draftRow), draftRow, draftRow);
        shadowOf(home).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the deletion", () -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
        // Every remaining folder document must have a category other than DRAFT.
        for (SSMessage m : drafts()) assertTrue(m.getCategory() != SSMessage.CATEGORIES.DRAFT);
    }

    @Test
    public void draftsComeBackAtLogInOnceEach() {
        String phone = PriceSession.signUp(false);
        HomeActivity home = PriceSession.logIn(phone);
        openFolder(home);
        makeDraft(home, "Steel rebar");
        await("the draft id", () -> drafts().size() == 1 && drafts().get(0).PacketId != null);

        // the download the log-in starts keeps the uploaded draft once
        home.sendBroadcast(new Intent(home, DraftsDownloadStarterReceiver.class));
        await("the broadcast", () -> true);
        runStartedServices();
        // the service answers once the request is done, releasing its wake lock
        await("the download", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        // The uploaded draft comes back once: exactly one copy, no duplicate.
        assertEquals(1, drafts().size());

        // on a new device the log-in brings it back
        DB.clearPrivateData(home);
        HomeActivity again = PriceSession.logIn(phone);
        await("the downloaded draft", () -> drafts().size() == 1);
        assertTrue(drafts().get(0).Body.contains("Steel rebar"));
        ListView folder = openFolder(again);
        shadowOf(folder).populateItems();
        // A non-empty title shows that the downloaded draft is displayed, not just stored.
        assertTrue(((TextView) folder.getChildAt(1).findViewById(R.id.tvQuoteTitle)).getText().length() > 0);
    }

    @Test
    public void aReceivedPdfIsListedAndDownloadedToOpen() throws Exception {
        HomeActivity home = PriceSession.logIn(PriceSession.signUp(false));
        await("the admin contact", () -> DB.getContactByPhoneNumber(home, "+6590000000") != null);
        User admin = DB.getContactByPhoneNumber(home, "+6590000000");
        // Seeds an incoming PDF message from the admin contact. Its JSON gives a relative file
        // url, the display name and the size.
        DB.addMessage(home, new SSMessage(null, admin.Id, true, SSMessage.TYPES.PDF, 4,
                "{\"url\":\"files/price-list.pdf\",\"name\":\"Price list.pdf\",\"bytes\":1200}", new Date(), "pdf-1"));
        // Write permission is granted before the folder opens, since tapping the row leads to a
        // download.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ListView folder = openFolder(home);
        shadowOf(folder).populateItems();
        View row = folder.getChildAt(1);
        assertEquals("Price list.pdf", ((TextView) row.findViewById(R.id.tvQuoteTitle)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvSenderInfo)).getText().toString()
                .startsWith(home.getString(R.string.folder_page_title_received)));

        folder.performItemClick(row, 1, 1);
        DownloadManager downloads = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        // Tapping a received PDF queues exactly one DownloadManager request.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Object folderPage = home.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
        assertEquals("http://127.0.0.1:" + backend().port() + "/files/price-list.pdf",
                shadowOf(shadowOf(downloads).getRequest((long) field(QuotesFragment.class, "enqueue").get(folderPage))).getUri().toString());
    }

    @Test
    public void aChannelQuoteIsForwardedFromThePagerAsTheQuoteItself() {
        HomeActivity home = PriceSession.logIn(PriceSession.signUp(false));
        // Key/value pairs. The value under "key" shows up as the folder row's title.
        String quote = "[{\"key\":\"key\",\"value\":\"Copper offer\"},{\"key\":\"Price\",\"value\":\"6200 USD/MT\"}]";
        CompanyMessageData posted = new CompanyMessageData();
        posted.setText(quote);
        // The quote text is wrapped in CompanyMessageData JSON, stored with category 5.
        SSMessage sentToChannel = new SSMessage(new Gson().toJson(posted), 112, SSMessage.TYPES.QUOTE, "channel-quote-1");
        sentToChannel.setCategory(5);
        DB.addMessage(home, sentToChannel);
        ListView folder = openFolder(home);
        shadowOf(folder).populateItems();
        assertEquals("Copper offer", ((TextView) folder.getChildAt(1).findViewById(R.id.tvQuoteTitle)).getText().toString());

        folder.performItemClick(folder.getChildAt(1), 1, 1);
        QuotePager pager = next(home, QuotePager.class);
        await("the page", () -> "1/1".equals(String.valueOf(pager.getSupportActionBar().getSubtitle())));
        shadowOf(pager).clickMenuItem(R.id.action_forward);
        Intent pick = shadowOf(pager).getNextStartedActivity();
        User admin = DB.getContactByPhoneNumber(home, "+6590000000");
        // Handing back a recipient finishes the pager. Its result then goes to home, which does
        // the forward.
        shadowOf(pager).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RECIPIENT", new Conversation(admin.Id)));
        assertTrue(pager.isFinishing());
        returnResult(pager, home);
        await("the forward", () -> "Forwarded".equals(ShadowToast.getTextOfLatestToast()));
        List<SSMessage> sent = DB.getP2PMessages(home, admin.CombinedPhoneNumber, 10L);
        // The forwarded body equals the inner quote text, not the JSON wrapper it was stored in.
        assertEquals(quote, sent.get(sent.size() - 1).Body);
    }
}
