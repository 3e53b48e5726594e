/*
 * Takes a new buyer through the product onboarding dialogs that follow a buy link, then checks
 * what was saved and that the search carries on. The next and pick helpers always act on the
 * latest dialog Robolectric has seen, so the order in which dialogs appear decides which view each
 * step reaches. Gallery is a content provider registered during the test, and it answers the photo
 * pick that the last page starts. The test ends by confirming the saved product, role, company and
 * image path, and that the closing dialog starts the seller specification screen.
 */
package com.weltevia.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.Accounts;
import com.weltevia.MarketSession;
import com.weltevia.R;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.SellerSpecificationActivity;
import com.weltevia.network.response_models.TradeProductResponse;
import com.weltevia.preferences.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductOnboardingTest extends MarketSession {

    /** A picture gallery holding one photo, a file with its path in the data column. */
    public static class Gallery extends Accounts.ReadOnlyProvider {
        /**
         * Rewrites the same small fixed file in the cache directory on every call, so query and
         * openFile always point at a file that exists.
         */
        private File photo() {
            File f = new File(getContext().getCacheDir(), "photo.jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return f;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Returns a single row whose one value is the file path, whatever uri or selection is
            // asked for. MatrixCursor needs the row width to match the column count, so the caller
            // must ask for exactly one column.
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[]{photo().getPath()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(photo(), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void next() {
        // Goes through the latest dialog, so it acts on whichever page or error dialog is newest.
        dialog().findViewById(R.id.btnNext).performClick();
        await("the next page", () -> true);
    }

    private static void pick(ListView list, int position) {
        // Waits until the adapter holds more than position items, so clicking on that index cannot
        // run past the list. A null view is passed because only the position and id are used.
        await("the list", () -> list.getAdapter().getCount() > position);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    @Test
    public void buyerOnboardsAndTheSearchGoesOnAsABuy() {
        HomeActivity home = home("+6500000000");
        tapLink(home, "kenko://buy/Copper");
        next();

        // Chooses the second entry of the first page's list.
        pick(dialog().findViewById(R.id.lvList), 1);
        next();

        Dialog page2 = dialog();
        ((EditText) page2.findViewById(R.id.etCompanyName)).setText("Lim Trading");
        // Only the company is filled in, so next brings up an error dialog instead of the
        // following page.
        next();
        assertEquals(home.getString(R.string.onboarding_page2_error_message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // After the error dialog is cancelled, dialog() would still return that error dialog, so
        // the second page is reached through the page2 reference held from before.
        dialog().cancel();
        ((EditText) page2.findViewById(R.id.etJobRole)).setText("Buyer");
        page2.findViewById(R.id.btnNext).performClick();

        AutoCompleteTextView product = dialog().findViewById(R.id.actvProductName);
        // Typing has to wait until the landing page reports that its first-time flag is cleared.
        await("the empty field's first change event", () -> !landing(home).firstTime);
        product.setText("Copp");
        await("the suggestions", () -> product.getAdapter().getCount() > 0);
        // Picks the first suggestion shown for "Copp"; the saved product name is later checked as
        // "Copper".
        product.setListSelection(0);
        product.performCompletion();
        pick(dialog().findViewById(R.id.lvList), 0);
        next();

        dialog().findViewById(R.id.ivThumbnail).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        dialog().findViewById(R.id.btnDone).performClick();
        // The toast text is the signal that saving has finished. The preference checks below
        // depend on that save.
        await("the save", () -> "Updated".equals(ShadowToast.getTextOfLatestToast()));
        TradeProductResponse saved = new UserPreferences(app).getTradeProducts().get(0);
        assertEquals("Copper", saved.getProductName());
        assertEquals("Buyer", saved.getTradeRoles().get(0).getName());
        assertEquals("Lim Trading", new UserPreferences(app).getCompany());
        // Only the stored image path's prefix is checked, not its full value.
        assertTrue(new UserPreferences(app).getImageUrl().startsWith("profile/"));

        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the search", () -> true);
        assertEquals(SellerSpecificationActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
