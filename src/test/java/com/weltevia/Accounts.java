/*
 * Test helpers act as the user and the device: signUp creates accounts on the test backend, as
 * swaps the session token around a block of calls, contactsPage walks home to its Contacts page
 * answering permission requests, and started and open pick up activities the app launched. Device
 * serves the contacts and media queries from the entries given to install, which must run before
 * the app queries them.
 */
package com.weltevia;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.fragments.ContactsFragment;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.AccessApi;
import com.weltevia.network.request.RegisterRequest;
import com.weltevia.network.request.VerifyRequest;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.preferences.UserPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import static org.robolectric.Shadows.shadowOf;

/** Profile and contact test support: new users, the Contacts page, a device (address book, gallery). */
public final class Accounts {
    /**
     * Starts at a value taken from the clock, so runs in different JVMs tend to get different
     * phone numbers; each signUp takes the next value.
     */
    private static int next = (int) (System.nanoTime() % 900000);

    /** Signs a new user up (register, the SMS code, verify); returns the session. */
    public static LoginData signUp(String name) {
        AccessApi api = new RequestHelper(RuntimeEnvironment.getApplication()).getBuilder().create(AccessApi.class);
        // For next = 42 the number is +6581000042; the modulo keeps the suffix at six digits once
        // the counter passes 999999.
        String phone = "+6581" + String.format("%06d", next++ % 1000000);
        VerifyRequest verify = new VerifyRequest();
        // Register returns the id that verify needs, paired with the code lastSmsCode reads back
        // for this phone.
        verify.setId(api.register(new RegisterRequest(phone, "password", null, name)).toBlocking().first().getRegisterData().getId());
        verify.setVerificationCode(AppTestCase.backend().lastSmsCode(phone));
        return api.verify(verify).toBlocking().first().getData();
    }

    /** Runs the calls with that user's token, then the stored one again. */
    public static void as(LoginData who, Runnable calls) {
        UserPreferences pm = new UserPreferences(RuntimeEnvironment.getApplication());
        String token = pm.getToken();
        pm.setToken(who.getToken());
        calls.run();
        pm.setToken(token);
    }

    /** The system's answer (all granted or all denied) to the activity's last permission request. */
    public static void answer(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED; every requested permission gets
        // the same answer.
        Arrays.fill(results, grant ? 0 : -1);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        // Sent the way the framework reports permission results, so the activity's
        // onRequestPermissionsResult runs with these names and results.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Home (storage granted) at its Contacts page, the contacts permission answered so. */
    public static ContactsFragment contactsPage(boolean grant) {
        Activity home = Launcher.launch();
        // Home's own launch request is granted first, so the next recorded request is the contacts
        // one.
        answer(home, true);
        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 2, 2);
        // Menu position 2 opens the page; the condition holds at once, so await only idles the
        // main looper, letting the page ask for contacts.
        AppTestCase.await("the contacts page", () -> true);
        // Must follow that idle, or getLastRequestedPermission would still return home's launch
        // request.
        answer(home, grant);
        return (ContactsFragment) ((android.support.v4.app.FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
    }

    /** The next started activity with this action or class (any, for null); those before it are passed over. */
    public static Intent started(String what) {
        // Each intent read is taken off the started list, so the ones passed over here are gone
        // for later calls too.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Action matches implicit intents, class name explicit ones; && binds tighter than ||,
            // so a null component is never read.
            if (what == null || what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** The activity of this type started last, built through its lifecycle. */
    public static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, started(type.getName())).setup().get();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static List<String> titles(ListView list) {
        return titles(list, R.id.tvContactsUserName);
    }

    /** The text of each row's title view. */
    public static List<String> titles(ListView list, int title) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(title)).getText().toString().trim());
        }
        return titles;
    }

    public static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so this works even when the list
        // has not been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The device's address book and gallery, served under their authorities. */
    public static class Device extends ReadOnlyProvider {
        /**
         * Static so install and the provider instances Robolectric creates share one book; each
         * name is followed by its number.
         */
        private static final List<String> book = new ArrayList<>();
        /** The picture the gallery hands out. */
        public static File picture;

        /** Installs the device with these address-book entries (name, number, name, number...). */
        public static void install(String... entries) throws IOException {
            book.clear();
            book.addAll(Arrays.asList(entries));
            // The same four bytes go to the temp file and to the galleryItem stream, so both reads
            // match.
            byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
            picture = File.createTempFile("picked", ".png");
            Files.write(picture.toPath(), png);
            Robolectric.setupContentProvider(Device.class, "com.android.contacts");
            Robolectric.setupContentProvider(Device.class, MediaStore.AUTHORITY);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStream(galleryItem(), new ByteArrayInputStream(png));
        }

        public static Uri galleryItem() {
            return Uri.parse("content://media/external/images/media/1");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                // Any media query gets one row whose DATA column is the temp file's path.
                MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                c.addRow(new Object[]{picture.getPath()});
                return c;
            }
            if (uri.equals(Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI, Contacts.HAS_PHONE_NUMBER});
                for (int i = 0; i < book.size(); i += 2) {
                    // Ids run 1, 3, 5: a name's index plus one, which is the index of its number.
                    c.addRow(new Object[]{String.valueOf(i + 1), book.get(i), null, "1"});
                }
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{Phone.NUMBER});
            // Any other URI is the phone lookup; its first argument indexes book directly, so id 1
            // gives the first number.
            c.addRow(new Object[]{book.get(Integer.parseInt(args[0]))});
            return c;
        }

    }

    /** A provider that only answers queries, as the device's address book and gallery do here. */
    public abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
